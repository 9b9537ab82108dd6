/*
 * Command-line runner that connects to a cluster and sets optional date and provider filters on a
 * MissingContentRequest from positional arguments. It then executes the request and prints the
 * total hit count, followed by one pipe-separated line per row.
 */
package com.ericsson.jreport.util;

import java.text.SimpleDateFormat;

/**
 * Lists the titles with missing content. Arguments: cluster name, host, transport port, then
 * optionally a from date, a to date (yyyy-MM-dd) and a provider id, where - leaves one unset.
 */
public class MissingContentExample {

    public static void main(String[] args) throws Exception
    {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // The read timeout is 10000 ms; the client is created before the try, so it is closed only
        // once this constructor has succeeded.
        ElasticSearchConnection connection = new ElasticSearchConnection(args[0], args[1], Integer.parseInt(args[2]), 10000);
        try {
            MissingContentRequest request = new MissingContentRequest(connection);
            // A dash keeps the argument's position so that a later one can still be given, e.g. "-
            // 2016-03-01" sets only the to date.
            if(args.length > 3 && !args[3].equals("-")) {
                request.setFromDate(day.parse(args[3]));
            }
            if(args.length > 4 && !args[4].equals("-")) {
                request.setToDate(day.parse(args[4]));
            }
            if(args.length > 5 && !args[5].equals("-")) {
                request.setProviderId(args[5]);
            }
            request.execute();
            System.out.println("Total hits: " + request.getTotalHits());
            while(request.next()) {
                System.out.println(request.getTitleId() + " | " + request.getAssetName() + " | " + request.getAssetId()
                        + " | " + request.getTitleBrief() + " | " + request.getLicensingStartDate() + " | "
                        + request.getLicensingEndDate() + " | " + request.getProviderId() + " | " + request.getProviderName());
            }
        }
        finally {
            connection.getTransportClient().close();
        }
    }
}
