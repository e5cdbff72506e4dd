/*
 * Base type for the report requests: it holds a time range and the user details and turns them
 * into HTTP parameters, while subclasses supply the path and the response parsing. The constructor
 * is package-private, so only classes in this package can subclass it; ReportRequestBuilder does
 * so with an anonymous subclass.
 */
package com.tellalio.android.argus.api.request;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.Gender;
import com.tellalio.android.argus.api.model.ReportData;
import com.tellalio.android.argus.utils.span_range.TimeSpanRange;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class ReportRequest extends AbstractAPIRequest<List<ReportData>> {
    private static final String BIRTHDAY_PARAMETER_PATTERN = "yyyy-MM-dd";
    /**
     * Locale.US keeps the digits ASCII on any device locale. The date is formatted in the default
     * time zone, so 5 March 1990 becomes "1990-03-05".
     */
    private static final SimpleDateFormat BIRTHDAY_DATE_FORMAT = new SimpleDateFormat(BIRTHDAY_PARAMETER_PATTERN, Locale.US);

    private final TimeSpanRange timeSpanRange;
    private final String email;
    private final String name;
    private final Date birthday;
    private final Gender gender;

    ReportRequest(String httpMethod, TimeSpanRange timeSpanRange, String email, String name, Date birthday, Gender gender) {
        super(httpMethod);
        this.timeSpanRange = timeSpanRange;
        this.email = email;
        this.name = name;
        this.birthday = birthday;
        this.gender = gender;
    }

    @Override
    public Map<String, String> getHttpParameters() {
        // The capacity of 6 matches the six keys that can be put.
        Map<String, String> params = new HashMap<String, String>(6);
        // timeSpanRange must be non-null here, and so must both of its timestamps, because
        // toString is called on each.
        params.put("from", timeSpanRange.getFromTimestamp().toString());
        params.put("to", timeSpanRange.getToTimestamp().toString());
        // HashMap accepts null values, so a null email or name is stored as-is rather than
        // rejected here.
        params.put("email", email);
        params.put("name", name);
        // gender is dereferenced here, so it must be non-null. The birthday is optional.
        params.put("gender", gender.getStringValue());
        // With no birthday the key is left out entirely rather than sent empty.
        if (birthday != null) {
            params.put("birthday", BIRTHDAY_DATE_FORMAT.format(birthday));
        }

        return params;
    }

    @Override
    public abstract String getEncodedPath();

    @Override
    public abstract List<ReportData> parseResponse(InputStream content) throws APIException;
}
