package testutil;

import static org.junit.Assert.assertNotNull;

import com.zalmezo.conf.data.AccountData;
import com.zalmezo.conf.data.CallListData;
import com.zalmezo.conf.request.Account;
import com.zalmezo.conf.request.Call;
import com.zalmezo.utility.request.Request;
import com.zalmezo.utility.request.RequestException;

import java.util.List;

/**
 * What one request's callback receives, waited for on the paused main looper.
 */
public class Result<T> implements Request.Req.Callback<T>, Request.Req.CallbackNoData, Call.Callback,
        Account.Edit.Callback {

    private volatile boolean done;
    private T data;
    private RequestException error;

    @Override
    public void onSuccess(T data) {
        this.data = data;
        done = true;
    }

    @Override
    public void onSuccess() {
        done = true;
    }

    @Override
    public void onFail(RequestException e) {
        error = e;
        done = true;
    }

    /** The data, or an AssertionError when the request failed. */
    public T get() {
        Eventually.until("the answer", () -> done);
        if (error != null) {
            throw new AssertionError("Request failed", error);
        }
        return data;
    }

    public RequestException failure() {
        Eventually.until("the answer", () -> done);
        assertNotNull("expected a failure", error);
        return error;
    }

    public static class Accounts extends Result<List<AccountData>> implements Account.Get.Callback {
    }

    public static class Calls extends Result<List<CallListData>> implements Call.Get.Callback {
    }
}
