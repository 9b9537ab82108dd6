package com.ericsson.jreport.util;

import java.util.Date;

/**
 * The current row of a MissingContentRequest.
 */
class RowData {

    String titleId;
    String assetName;
    String assetId;
    String titleBrief;
    String providerId;
    String providerName;
    Date licensingStartDate;
    Date licensingEndDate;
}
