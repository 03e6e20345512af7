/*
 * Converts variable job parameters to and from flat Spring Batch parameters. buildVariablePaths
 * stores each parameter as a list of its value types, a count per type and one indexed string per
 * value, all non-identifying. convertMapToParameters reads the count keys back and rebuilds the
 * values grouped by parameter name, which JobBatchService stores in a JobBatch.
 */
package org.cyberix.softwlc.executor.services.executor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.cyberix.softwlc.executor.dto.schedule.Parameter;
import org.cyberix.softwlc.executor.dto.schedule.Value;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.JobParametersBuilder;

public interface JobParametersConverter {

    static Map<String, List<Value>> convertMapToParameters(JobParameters jobParameters) {
        Map<String, List<Value>> result = new HashMap<>();
        // A null argument yields an empty map; keys not ending in '_count' are ignored, including
        // the type list stored under the bare name.
        if (jobParameters != null) {
            String countSuffix = "_count";
            Map<String, Long> parametersCount = new HashMap<>();
            for (String key : jobParameters.getParameters().keySet()) {
                if (key.endsWith(countSuffix)) {
                    int cutIndex = key.lastIndexOf(countSuffix);
                    String newKey = key.substring(0, cutIndex);
                    parametersCount.put(newKey, jobParameters.getLong(key));
                }
            }
            for (Map.Entry<String, Long> entry : parametersCount.entrySet()) {
                for (int i = 0; i < entry.getValue(); i++) {
                    // The name is the text before the first underscore and the type is the rest,
                    // so 'ap_mac_count' with value 2 gives name 'ap' and type 'mac' and reads
                    // 'ap_mac_0' and 'ap_mac_1'; the round trip therefore holds only for names
                    // without an underscore.
                    String[] splitted = entry.getKey().split("_");
                    String parameterName = splitted[0];
                    String parameterType = Arrays.stream(splitted).skip(1)
                            .collect(Collectors.joining("_"));
                    String parameterKey = String.join("_", parameterName, parameterType, String.valueOf(i));
                    String parameterValue = jobParameters.getString(parameterKey);
                    // Values of every type for one name end up in a single list, each type's
                    // values in index order and the types in HashMap order.
                    List<Value> values = result.getOrDefault(parameterName, new ArrayList<>());
                    Value value = new Value();
                    value.setType(parameterType);
                    value.setValue(parameterValue);
                    values.add(value);
                    result.put(parameterName, values);
                }
            }
        }
        return result;
    }

    static void buildVariablePaths(JobParametersBuilder builder, List<Parameter> jobParamsParameters) {
        for (Parameter parameter : jobParamsParameters) {
            List<Value> values = parameter.getValues();
            // Worked example: name 'ap' with values of types mac, ip, mac stores 'ap' as the
            // distinct types joined by commas in HashMap order, 'ap_mac_count' = 2 with 'ap_mac_0'
            // and 'ap_mac_1' holding the first and third values, and 'ap_ip_count' = 1 with
            // 'ap_ip_0' holding the second.
            Map<String, Long> counted = values.stream()
                    .map(Value::getType)
                    .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
            builder.addString(parameter.getName(), String.join(",", counted.keySet()), false);
            for (Map.Entry<String, Long> entry : counted.entrySet()) {
                List<Value> valuesOfType = values.stream()
                        .filter(v -> entry.getKey().equals(v.getType()))
                        .collect(Collectors.toList());
                String count = String.join("_", parameter.getName(), entry.getKey(), "count");
                builder.addLong(count, entry.getValue(), false);
                for (int i = 0; i < entry.getValue(); i++) {
                    String path = String.join("_", parameter.getName(), entry.getKey(), String.valueOf(i));
                    // Index i counts only values of this type, in their original order, so
                    // numbering restarts at zero for each type.
                    builder.addString(path, valuesOfType.get(i).getValue(), false);
                }
            }
        }
    }
}
