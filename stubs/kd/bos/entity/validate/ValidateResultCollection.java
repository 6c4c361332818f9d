// Stand-in of the kd.bos platform: the validation results of an operation, by key.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResultCollection {
    private final Map<String, ValidateResult> results = new LinkedHashMap<>();

    public void addValidateError(String key, ValidateResult result) {
        results.put(key, result);
    }

    public Map<String, ValidateResult> getValidateErrors() {
        return results;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        List<OperateErrorInfo> all = new ArrayList<>();
        results.values().forEach(result -> all.addAll(result.getAllErrorInfo()));
        return all;
    }
}
