/*
 * Reads indexed values out of flat job parameters. The Parameter's name and the type of its first
 * Value make a key prefix: name_type_count holds how many values exist, and name_type_0,
 * name_type_1 and so on hold the values. validateAndGetValues reads the count first, then fetches
 * each index through validateAndGetValue. Every problem comes back as a Result.Err message, not as
 * an exception.
 */
package org.cyberix.softwlc.executor.steps;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import org.cyberix.softwlc.executor.dto.Result;
import org.cyberix.softwlc.executor.dto.schedule.Parameter;
import org.cyberix.softwlc.executor.dto.schedule.Value;
import org.springframework.batch.core.JobParameters;

public class SimpleParameterExtractor implements ParameterExtractor {
    @Override
    public Parameter getParameterWithNameAndType(String name,
                                                 String type) {
        // Only one Value is created because the lookups below read only the first Value's type.
        Parameter parameter = new Parameter();
        parameter.setName(name);
        Value value = new Value();
        value.setType(type);
        parameter.setValues(Collections.singletonList(value));

        return parameter;
    }

    @Override
    public Result<List<String>> validateAndGetValues(@Nonnull Parameter parameter,
                                                     JobParameters jobParameters) {
        Result<Integer> valuesCount = getValuesCount(parameter, jobParameters);
        if (valuesCount.isOk()) {
            Integer count = valuesCount.unwrap();
            // For example, name output, type EMAIL and output_EMAIL_count=2 read output_EMAIL_0
            // and output_EMAIL_1. Missing or empty indexes are skipped without an error, so the
            // list can be shorter than the count. A zero or negative count gives an empty list.
            if (count > 0) {
                List<String> values = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    Result<String> value = validateAndGetValue(parameter, jobParameters, i);
                    if (value.isOk()) {
                        values.add(value.unwrap());
                    }
                }
                return new Result.Ok<>(values);
            } else {
                return new Result.Ok<>(Collections.emptyList());
            }
        } else {
            // A count error is passed on as it is, so the caller sees why no values could be read.
            return new Result.Err<>(valuesCount.getErr());
        }
    }

    /**
     * A missing or empty count key is an error here, unlike a missing single index inside
     * validateAndGetValues.
     */
    private Result<Integer> getValuesCount(@Nonnull Parameter parameter,
                                           JobParameters jobParameters) {
        List<Value> values = parameter.getValues();
        if (values != null && !values.isEmpty()) {
            int firstIndex = 0;
            Value value = values.get(firstIndex);
            String parameterKey = String.join("_", parameter.getName(), value.getType(), "count");
            // The broad catch also turns a non-numeric count, which makes parseInt throw
            // NumberFormatException, into the invalid-type message.
            try {
                String stringValue = jobParameters.getString(parameterKey);
                if (!Strings.isNullOrEmpty(stringValue)) {
                    return new Result.Ok<>(Integer.parseInt(stringValue));
                } else {
                    return new Result.Err<>(
                            "Requested value ('" + parameter.getName() + "') is not found in job parameters");
                }
            } catch (Exception exception) {
                return new Result.Err<>("Requested value has invalid type ('" + value.getType() + "')");
            }
        } else {
            return new Result.Err<>("No valid types for requested parameter ('" + parameter.getName() + "')");
        }
    }

    @Override
    public Result<String> validateAndGetValue(@Nonnull Parameter parameter,
                                              JobParameters jobParameters) {
        // Index 0 reads the first value, for example output_EMAIL_0.
        return this.validateAndGetValue(parameter, jobParameters, 0);
    }

    @Override
    public Result<String> validateAndGetValue(@Nonnull Parameter parameter,
                                              JobParameters jobParameters,
                                              Integer index) {
        List<Value> values = parameter.getValues();
        if (values != null && !values.isEmpty()) {
            Value value = values.get(0);
            if (value != null) {
                // The key ends in the decimal index after the same name_type prefix that the count
                // key uses, so both lookups agree.
                String parameterKey = String.join("_", parameter.getName(), value.getType(), index.toString());
                try {
                    String stringValue = jobParameters.getString(parameterKey);
                    if (!Strings.isNullOrEmpty(stringValue)) {
                        return new Result.Ok<>(stringValue);
                    } else {
                        return new Result.Err<>(
                                "Requested value ('" + parameter.getName() + "') is not found in job parameters");
                    }
                } catch (ClassCastException castException) {
                    return new Result.Err<>("Requested value has invalid type ('" + value.getType() + "')");
                }
            } else {
                return new Result.Err<>("Requested null value in parameter ('" + parameter.getName() + "')");
            }
        } else {
            return new Result.Err<>("No valid types for requested parameter ('" + parameter.getName() + "')");
        }
    }
}
