/*
 * Assembles a ReportRequest from chained setters. The mode picks POST for REQUEST or GET for
 * RETRIEVE, the app picks the endpoint path from a fixed map, and the remaining values become
 * query parameters. build() first checks that each required value is set, then returns an
 * anonymous ReportRequest that captures the path and mode at that moment and routes parsing back
 * to this builder. A builder can be built more than once, and each build reads the current field
 * values.
 */
package com.tellalio.android.argus.api.request;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.Gender;
import com.tellalio.android.argus.api.model.ReportData;
import com.tellalio.android.argus.reports.App;
import com.tellalio.android.argus.utils.span_range.TimeSpanRange;

import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

public final class ReportRequestBuilder {
    /**
     * Only HEARTRATE and SLEEPTIME are mapped; any other App passes the null check but gets a null
     * path.
     */
    private final Map<App, String> paths = new HashMap<App, String>();
    /**
     * Boxed Longs, so an unset bound stays null and is caught by assertAllDataSet; the setters
     * take primitives, so they can never clear a bound.
     */
    private Long from, to;
    private String email, name;
    private Mode mode;
    /**
     * Optional: birthday is not asserted, and ReportRequest leaves it out of the parameters when
     * null.
     */
    private Date birthday;
    private Gender gender;
    private App app;

    public ReportRequestBuilder() {
        paths.put(App.HEARTRATE, "v2/heartratereport");
        paths.put(App.SLEEPTIME, "v2/sleeptimereport");
    }

    public ReportRequestBuilder setMode(Mode requestType) {
        this.mode = requestType;
        return this;
    }

    public ReportRequestBuilder setBirthday(Date birthday) {
        this.birthday = birthday;
        return this;
    }

    public ReportRequestBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public ReportRequestBuilder setFrom(long fromTimeStamp) {
        this.from = fromTimeStamp;
        return this;
    }

    public ReportRequestBuilder setTo(long toTimeStamp) {
        this.to = toTimeStamp;
        return this;
    }

    public ReportRequestBuilder setEmail(String email) {
        this.email = email;
        return this;
    }

    public ReportRequestBuilder setGender(Gender g) {
        this.gender = g;
        return this;
    }

    public ReportRequestBuilder setApp(App app) {
        this.app = app;
        return this;
    }

    public ReportRequest build() {
        // A missing required value makes junit's Assert throw AssertionFailedError, naming the
        // setter to call.
        assertAllDataSet();
        final String httpMethod;

        switch (mode) {
            case REQUEST:
                httpMethod = "POST";
                break;
            case RETRIEVE:
                httpMethod = "GET";
                break;
            // Cannot be reached with the two Mode values, because mode is non-null after the
            // assertions.
            default:
                return null;
        }

        final String path = paths.get(app);
        final Mode builtMode = mode;

        // from and to are unboxed here, which is safe only because the assertions above ran. The
        // anonymous subclass keeps a reference to this builder through ReportRequestBuilder.this.
        return new ReportRequest(httpMethod, new TimeSpanRange(from, to), email, name, birthday, gender) {
            @Override
            public String getEncodedPath() {
                // Uses the app captured at build time, so later setApp calls do not affect it.
                return path;
            }

            @Override
            public List<ReportData> parseResponse(InputStream response) throws APIException {
                // Delegates to the builder with the mode captured at build time.
                return ReportRequestBuilder.this.parseResponse(response, builtMode);
            }
        };
    }

    /**
     * For REQUEST the reply is parsed as one ReportData object with no wrapping key (the null
     * argument). For RETRIEVE it is parsed as an array read from the "data" key. Both paths assign
     * a List<ReportData> to result.
     */
    private List<ReportData> parseResponse(InputStream content, Mode mode) throws APIException {
        List<ReportData> result = null;

        switch (mode) {
            case REQUEST:
                ResponseParser<ReportData> parser = ResponseParser.ofSingleObject(ReportData.class);
                result = parser.parse(content, null);
                break;
            case RETRIEVE:
                result = ResponseParser.ofArray(ReportData[].class).parse(content, "data");
                break;
            // Reached only if Mode gains a value; result then stays null.
            default:
                break;
        }

        return result;
    }

    private void assertAllDataSet() {
        Assert.assertNotNull("from is null, setFrom should be called", from);
        Assert.assertNotNull("to is null, setTo should be called", to);
        Assert.assertNotNull("email is null, setEmail should be called", email);
        Assert.assertNotNull("gender is null, setGender should be called", gender);
        Assert.assertNotNull("name is null, setName should be called", name);
        Assert.assertNotNull("app is null, setApp should be called", app);
        Assert.assertNotNull("mode is null, setMode should be called", mode);
    }

    public enum Mode {
        REQUEST,
        RETRIEVE
    }
}
