package com.huawei.mail.vcalendar;

/**
 * Callbacks from an import job to its host, keyed by the job id given when the job was queued.
 * count is the total number of events and failCount the number that failed.
 */
interface ImportExportListener {
    /**
     * imported num of vcals
     * @param request request
     * @param jobId jobId
     * @param count number of all events
     * @param failCount number of failed event
     */
    void onImportParsed(final ImportRequest request, final long jobId, int count, int failCount);

    /**
     * the import is successful
     * @param request request
     * @param jobId the job id
     */
    void onImportFinished(final ImportRequest request, final long jobId);

    /**
     * the import is failed
     * @param request request
     * @param jobId the job id
     */
    void onImportFailed(ImportRequest request, long jobId);

    /**
     * importing some events failed
     * @param request request
     * @param jobId the job id
     */
    void onSomeEventsImportFailed(ImportRequest request, long jobId);
}
