/*
 * Builds a Parameter from a name and a value type and reads its values out of Spring Batch job
 * parameters. Each result is a Result that holds either the data or an error message. One form
 * returns the whole list, the other returns a single value, by default or by index.
 */
package org.cyberix.softwlc.executor.steps;

import java.util.List;

import org.cyberix.softwlc.executor.dto.Result;
import org.cyberix.softwlc.executor.dto.schedule.Parameter;
import org.springframework.batch.core.JobParameters;

public interface ParameterExtractor {

    Parameter getParameterWithNameAndType(String name,
                                          String type);

    Result<List<String>> validateAndGetValues(Parameter parameter,
                                              JobParameters jobParameters);

    Result<String> validateAndGetValue(Parameter parameter,
                                       JobParameters jobParameters);

    Result<String> validateAndGetValue(Parameter parameter,
                                       JobParameters jobParameters,
                                       Integer index);
}
