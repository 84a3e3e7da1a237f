package app.base.alipay;

import java.util.Map;

/**
 * The result map of PayTask.payV2. resultStatus "9000" means paid; result is the signed answer
 * and memo the text Alipay shows with it.
 */
public class PayResult {
    public String resultStatus;
    public String result;
    public String memo;

    public PayResult(Map<String, String> rawResult) {
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
        memo = rawResult.get("memo");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResultInfo() {
        return result;
    }

    public String getMemo() {
        return memo;
    }
}
