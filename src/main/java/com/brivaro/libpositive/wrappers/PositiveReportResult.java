/*
 * Collects the figures of a terminal report: result and report type, a totals string, per-category
 * transaction counts and amounts, receipt lines and, for APACS reports, previous and current
 * reconciliation figures. Setters fill the object. getJSONObject then serialises it with Gson and
 * prunes keys that do not apply, so the JSON shape depends on isApacsReport and on whether receipt
 * lines were set.
 */
package com.brivaro.libpositive.wrappers;

import com.google.gson.Gson;

import org.json.JSONObject;

public class PositiveReportResult {

    /**
     * These strings pass through to the JSON unchanged, and a null value produces no key.
     */
    private String resultType;
    private String reportType;
    private String reportTotals;
    private boolean reportResponse = false;
    /**
     * Counts and amounts start at 0, so categories that were never set still appear in the JSON as
     * zeros instead of being left out.
     */
    private long saleCount = 0;
    private long saleAmount = 0;
    private long refundCount = 0;
    private long refundAmount = 0;
    private long completionCount = 0;
    private long completionAmount = 0;
    private long cashbackCount = 0;
    private long cashbackAmount = 0;
    private long gratuityCount = 0;
    private long gratuityAmount = 0;
    private long penniesCount = 0;
    private long penniesAmount = 0;
    private long surchargeAmount = 0;
    private long surchargeCount = 0;
    String[] receipt;
    /**
     * Decides whether the two reconciliation-figure fields survive getJSONObject; the flag itself
     * never appears in the output.
     */
    private boolean isApacsReport = false;
    /**
     * Only kept in the JSON when isApacsReport is true; otherwise it is dropped even if it was
     * set.
     */
    private PositiveApacsReport previousReconciliationFigures;
    private PositiveApacsReport currentReconciliationFigures;

    /**
     * The setter name drops the "is" prefix, but Gson uses the field name, so the key removed
     * later is "isApacsReport".
     */
    public void setApacsReport(final boolean apacsReport) {
        isApacsReport = apacsReport;
    }

    public void setCashbackAmount(final long cashbackAmount) {
        this.cashbackAmount = cashbackAmount;
    }

    public void setCashbackCount(final long cashbackCount) {
        this.cashbackCount = cashbackCount;
    }

    public void setCompletionAmount(final long completionAmount) {
        this.completionAmount = completionAmount;
    }

    public void setCompletionCount(final long completionCount) {
        this.completionCount = completionCount;
    }

    public void setCurrentReconciliationFigures(final PositiveApacsReport currentReconciliationFigures) {
        this.currentReconciliationFigures = currentReconciliationFigures;
    }

    public void setGratuityAmount(final long gratuityAmount) {
        this.gratuityAmount = gratuityAmount;
    }

    public void setGratuityCount(final long gratuityCount) {
        this.gratuityCount = gratuityCount;
    }

    public void setPenniesAmount(final long penniesAmount) {
        this.penniesAmount = penniesAmount;
    }

    public void setPenniesCount(final long penniesCount) {
        this.penniesCount = penniesCount;
    }

    public void setPreviousReconciliationFigures(final PositiveApacsReport previousReconciliationFigures) {
        this.previousReconciliationFigures = previousReconciliationFigures;
    }

    public void setReceipt(final String[] receipt) {
        this.receipt = receipt;
    }

    public void setRefundAmount(final long refundAmount) {
        this.refundAmount = refundAmount;
    }

    public void setRefundCount(final long refundCount) {
        this.refundCount = refundCount;
    }

    public void setReportResponse(final boolean reportResponse) {
        this.reportResponse = reportResponse;
    }

    public void setReportTotals(final String reportTotals) {
        this.reportTotals = reportTotals;
    }

    public void setReportType(final String reportType) {
        this.reportType = reportType;
    }

    public void setResultType(final String resultType) {
        this.resultType = resultType;
    }

    public void setSaleAmount(final long saleAmount) {
        this.saleAmount = saleAmount;
    }

    public void setSaleCount(final long saleCount) {
        this.saleCount = saleCount;
    }

    public void setSurchargeAmount(final long surchargeAmount) {
        this.surchargeAmount = surchargeAmount;
    }

    public void setSurchargeCount(final long surchargeCount) {
        this.surchargeCount = surchargeCount;
    }

    public PositiveReportResult() {

    }

    public String getResultType() {
        return resultType;
    }

    public String getReportType() {
        return reportType;
    }

    public String getReportTotals() {
        return reportTotals;
    }

    public boolean isReportResponse() {
        return reportResponse;
    }

    public long getSaleCount() {
        return saleCount;
    }

    public long getSaleAmount() {
        return saleAmount;
    }

    public long getRefundCount() {
        return refundCount;
    }

    public long getRefundAmount() {
        return refundAmount;
    }

    public long getCompletionCount() {
        return completionCount;
    }

    public long getCompletionAmount() {
        return completionAmount;
    }

    public long getCashbackCount() {
        return cashbackCount;
    }

    public long getCashbackAmount() {
        return cashbackAmount;
    }

    public long getGratuityCount() {
        return gratuityCount;
    }

    public long getGratuityAmount() {
        return gratuityAmount;
    }

    public long getPenniesCount() {
        return penniesCount;
    }

    public long getPenniesAmount() {
        return penniesAmount;
    }

    public long getSurchargeAmount() {
        return surchargeAmount;
    }

    public long getSurchargeCount() {
        return surchargeCount;
    }

    public String[] getReceipt() {
        return receipt;
    }

    public boolean isApacsReport() {
        return isApacsReport;
    }

    public PositiveApacsReport getPreviousReconciliationFigures() {
        return previousReconciliationFigures;
    }

    public PositiveApacsReport getCurrentReconciliationFigures() {
        return currentReconciliationFigures;
    }

    /**
     * Builds the JSON from every field by name; Gson by default omits null fields, so an unset
     * string such as reportTotals produces no key.
     */
    public JSONObject getJSONObject() {
        try {
            JSONObject j = new JSONObject(new Gson().toJson(this, PositiveReportResult.class));
            // The boolean is always serialised, so it is removed every time to keep it internal.
            if (j.has("isApacsReport"))
                j.remove("isApacsReport");

            // Non-APACS reports lose both figure keys even when they were set: with isApacsReport
            // false and currentReconciliationFigures assigned, the output still has no
            // currentReconciliationFigures key.
            if (!isApacsReport) {
                if (j.has("previousReconciliationFigures"))
                    j.remove("previousReconciliationFigures");
                if (j.has("currentReconciliationFigures"))
                    j.remove("currentReconciliationFigures");
            }
            // Gson already omits a null array but writes an empty one as [], so this check covers
            // that case: receipt = new String[0] yields no receipt key, while {"line1"} keeps
            // ["line1"].
            if ((receipt == null || receipt.length == 0) && j.has("receipt")) {
                j.remove("receipt");
            }
            return j;
        } catch (Exception ignored) {
            return null;
        }
    }
}
