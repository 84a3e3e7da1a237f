package app.base.alipay;

import java.util.Map;

/**
 * The result map of AuthTask.authV2. Its result string holds fields joined by '&', such as
 * success="true"&result_code="200"&auth_code="..."&alipay_open_id="...". resultStatus "9000" with
 * result_code "200" means the user granted it.
 */
public class AuthResult {
    public String resultStatus;
    public String result;
    public String resultCode;

    /**
     * removeBrackets strips the quotes around each field value.
     */
    public AuthResult(Map<String, String> rawResult, boolean removeBrackets) {
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");

        String[] fields = result.split("&");
        for (String field : fields) {
            if (field.startsWith("result_code=")) {
                resultCode = getValue("result_code=", field, removeBrackets);
            }
        }
    }

    public final String getValue(String header, String field, boolean removeBrackets) {
        String value = field.substring(header.length());
        // "200" becomes 200
        if (removeBrackets && value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            value = value.substring(1, value.length() - 1);
        }
        return value;
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResultCode() {
        return resultCode;
    }
}
