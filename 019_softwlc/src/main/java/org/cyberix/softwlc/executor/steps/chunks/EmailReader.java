/*
 * Builds the email requests for one step from the recipient list and from the message fields
 * stored in the job context. beforeStep reads the recipients from the output_EMAIL job parameters
 * and looks up the attachment size. For a file within the limit, it uploads the attachment once
 * through NGWService in Base64 blocks and makes one request per recipient that points at that
 * file. For an oversized file, it makes plain notice emails and records an error. read then hands
 * out the requests one at a time, and afterStep turns a recorded size error into a failed step.
 */
package org.cyberix.softwlc.executor.steps.chunks;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.cyberix.softwlc.executor.dto.Result;
import org.cyberix.softwlc.executor.dto.schedule.Parameter;
import org.cyberix.softwlc.executor.services.notification.NGWService;
import org.cyberix.softwlc.executor.services.resource.ResourceManager;
import org.cyberix.softwlc.executor.steps.SimpleParameterExtractor;
import org.cyberix.softwlc.executor.steps.exception.TracelessException;
import org.cyberix.softwlc.executor.steps.status.NextStepStatus;
import org.cyberix.softwlc.notification.EmailAttachment;
import org.cyberix.softwlc.notification.api.AbstractRequest;
import org.cyberix.softwlc.notification.general.IdResponse;
import org.cyberix.softwlc.notification.mail.CreateFileRequest;
import org.cyberix.softwlc.notification.mail.SendEmailRequest;
import org.cyberix.softwlc.notification.mail.SendEmailResponse;
import org.cyberix.softwlc.notification.mail.SendEmailWithAttachmentRequest;
import org.cyberix.softwlc.notification.mail.WriteFileRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.StepExecutionListener;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.item.ItemReader;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public class EmailReader extends SimpleParameterExtractor implements ItemReader<AbstractRequest<SendEmailResponse>>,
        StepExecutionListener {

    private static final Logger logger = LoggerFactory.getLogger(EmailReader.class);

    /**
     * Set in beforeStep; read depends on it, so beforeStep has to run first.
     */
    private Iterator<AbstractRequest<SendEmailResponse>> iterator;
    private List<AbstractRequest<SendEmailResponse>> emailRequestList;
    /**
     * Stays null unless the attachment was oversized; afterStep checks it.
     */
    private String limitExceededError;
    @Value(value = "${services.ngw.attachment.maxSize}")
    private long maxAttachmentSize;
    private NGWService ngwService;
    private ResourceManager resourceManager;

    @Autowired
    public void setNgwService(final NGWService ngwService) {
        this.ngwService = ngwService;
    }

    @Autowired
    public void setResourceManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    /**
     * If the addresses can't be read, beforeStep throws with the reason.
     */
    @Override
    public void beforeStep(StepExecution stepExecution) {
        JobParameters jobParameters = stepExecution.getJobParameters();
        // Recipients come from output_EMAIL_count and from output_EMAIL_0, output_EMAIL_1 and so
        // on.
        Parameter parameter = getParameterWithNameAndType("output", NextStepStatus.EMAIL.name());
        Result<List<String>> emailsResult = validateAndGetValues(parameter, jobParameters);
        if (emailsResult.isOk()) {
            // An empty recipient list is not an error: it gives no requests, but the attachment is
            // still sized and uploaded.
            emailRequestList = getEmailRequestDTO(emailsResult.unwrap(), stepExecution);
            iterator = emailRequestList.iterator();
        } else {
            logger.error(emailsResult.getErr());
            throw new TracelessException(emailsResult.getErr());
        }
    }

    private List<AbstractRequest<SendEmailResponse>> getEmailRequestDTO(List<String> emailList,
                                                                        StepExecution stepExecution) {
        ExecutionContext executionContext = stepExecution.getJobExecution().getExecutionContext();
        // The message fields are read from the job execution context keys body, subject, mime_type
        // and attachment_filename.
        String body = executionContext.getString("body");
        String subject = executionContext.getString("subject");
        String mimeType = executionContext.getString("mime_type");
        String attachment = executionContext.getString("attachment_filename");

        Result<Long> attachmentFileSize = getAttachmentFileSize(attachment);
        List<AbstractRequest<SendEmailResponse>> requestList = new ArrayList<>();

        // The status starts as FAILED, and only a successful upload switches it to COMPLETED; the
        // oversized path leaves it FAILED.
        stepExecution.setExitStatus(ExitStatus.FAILED);

        if (attachmentFileSize.isOk()) {
            Long attachmentSize = attachmentFileSize.unwrap();
            // Oversized reports send only a size-limit notice to each recipient; afterStep then
            // fails the step.
            if (attachmentSize > maxAttachmentSize) {
                String limitExceededBody =
                        "Отправка отчета невозможна: размер сформированного отчета превышает допустимый!";
                requestList.addAll(emailList.stream()
                                            .map(email -> new SendEmailRequest(email, subject, limitExceededBody))
                                            .collect(Collectors.toList()));
                // Kept in a field because afterStep, not this method, reports it as the step's
                // failure.
                limitExceededError = "Attachment size is " + attachmentSize + " exceeds maximum attachment size: "
                        + maxAttachmentSize;
                logger.error(limitExceededError);
                return requestList;
            } else {
                // Math.toIntExact throws ArithmeticException for sizes above Integer.MAX_VALUE,
                // which can happen only when maxAttachmentSize allows such sizes.
                EmailAttachment emailAttachment = new EmailAttachment(attachment, mimeType, null,
                                                                      Math.toIntExact(attachmentSize));
                // The file is uploaded once and every recipient's request shares its id; a failed
                // upload throws and stops the step.
                Result<Integer> integerResult = sendEmailAttachment(emailAttachment);
                if (integerResult.isOk()) {
                    int fileId = integerResult.unwrap();
                    // Each recipient gets a separate request with a one-address list, so no
                    // message goes to more than one address.
                    requestList.addAll(emailList.stream().map(email -> new SendEmailWithAttachmentRequest(
                            Collections.singletonList(email),
                            subject,
                            body,
                            Collections.singletonList(fileId))).collect(Collectors.toList()));

                    stepExecution.setExitStatus(ExitStatus.COMPLETED);
                    return requestList;
                } else {
                    logger.error(integerResult.getErr());
                    throw new TracelessException(integerResult.getErr());
                }
            }
        } else {
            logger.error(attachmentFileSize.getErr());
            throw new TracelessException(attachmentFileSize.getErr());
        }
    }

    /**
     * Creates the file on the notification service from the attachment's JSON metadata, then
     * streams the local file in chunks and writes each chunk as a Base64 block to the returned id.
     * The id is returned only after every block has succeeded.
     */
    public Result<Integer> sendEmailAttachment(EmailAttachment attachment) {
        CreateFileRequest createFileRequest = new CreateFileRequest(attachment.toJson());
        Result<IdResponse> idResponse = ngwService.createFile(createFileRequest);
        if (idResponse.isOk()) {
            int attachmentId = idResponse.unwrap().getId();
            // 255 << 10 is 261120 bytes, so each block carries at most 255 KiB of raw data before
            // Base64 encoding.
            byte[] buffer = new byte[255 << 10];
            int blockNumber = 1;
            try (InputStream inputStream = resourceManager.getFileIO(attachment.getFileName())) {
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    // copyOf cuts the buffer to the bytes actually read, so a short last chunk of,
                    // say, 1000 bytes carries no leftover data from the previous read.
                    String data = Base64.getEncoder().encodeToString(Arrays.copyOf(buffer, read));
                    // blockNumber starts at 1, so blocks are sent with zero-based indexes 0, 1, 2
                    // and so on.
                    WriteFileRequest writeFileRequest = new WriteFileRequest(attachmentId, data, blockNumber - 1);
                    // A failed block upload or an exception turns into an Err.
                    Result<?> blockResult = ngwService.sendFileBlock(writeFileRequest);
                    if (!blockResult.isOk()) {
                        return new Result.Err<>(blockResult.getErr());
                    }
                    blockNumber++;
                }
            } catch (Exception e) {
                // Any exception, including one thrown while opening the file through
                // ResourceManager, becomes this one message and its cause is dropped.
                return new Result.Err<>("Cannot send file attachment");
            }
            return new Result.Ok<>(attachmentId);
        } else {
            return new Result.Err<>(idResponse.getErr());
        }
    }

    private Result<Long> getAttachmentFileSize(String attachment) {
        try {
            // IO or SQL errors from the size lookup become an Err, and getEmailRequestDTO turns
            // that Err into an exception.
            return new Result.Ok<>(resourceManager.getFileLength(attachment));
        } catch (IOException | SQLException exception) {
            return new Result.Err<>("Cannot get attachment size");
        }
    }

    @Override
    public ExitStatus afterStep(StepExecution stepExecution) {
        // Returning null leaves the exit status unchanged, as StepExecutionListener defines, so
        // the status set in beforeStep stands.
        if (limitExceededError != null) {
            stepExecution.addFailureException(new TracelessException(limitExceededError));
            return ExitStatus.FAILED;
        }
        return null;
    }

    @Override
    public AbstractRequest<SendEmailResponse> read() {
        // Returning null tells Spring Batch the input is used up, which ends the chunk loop.
        if (iterator.hasNext()) {
            return iterator.next();
        }
        return null;
    }
}
