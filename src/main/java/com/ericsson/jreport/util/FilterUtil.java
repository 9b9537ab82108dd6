package com.ericsson.jreport.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

/**
 * Range filters on date fields. Dates are written in the pattern the stored values use, in the
 * JVM default time zone.
 */
public class FilterUtil {

    private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS";

    /**
     * Keeps documents whose field is on or after the date.
     */
    public static QueryBuilder createGreaterThanEqualFilter(String field, Date date)
    {
        return QueryBuilders.rangeQuery(field).gte(new SimpleDateFormat(DATE_PATTERN).format(date));
    }

    /**
     * Keeps documents whose field is on or before the date.
     */
    public static QueryBuilder createLessThanEqualFilter(String field, Date date)
    {
        return QueryBuilders.rangeQuery(field).lte(new SimpleDateFormat(DATE_PATTERN).format(date));
    }
}
