/* Part of the stand-in for the app's backend server: one decoded request. */
package com.tellalio.stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/** One request to the stand-in backend: path variables, query/form parameters, JSON body, uploaded parts, caller. */
final class Call {

    /** An API failure, answered with this HTTP status and {"error":{"code":status,"errorDetail":message}}. */
    static final class Failure extends RuntimeException {
        final int status;

        Failure(int status, String detail) {
            super(detail);
            this.status = status;
        }
    }

    /** A non-JSON reply. */
    static final class Raw {
        final String type;
        final byte[] data;

        Raw(String type, byte[] data) {
            this.type = type;
            this.data = data;
        }
    }

    /** One part of a multipart/form-data body. */
    static final class Part {
        String type;
        String fileName;
        byte[] data;
    }

    final String method;
    final String[] vars;
    final String base;
    final String token;
    final Map<String, String> params = new LinkedHashMap<>();
    final Map<String, Part> parts = new LinkedHashMap<>();
    /** The JSON body, or the JSON of the form field "json"; an empty object when neither was sent. */
    final JsonNode body;
    Store.Account user;

    Call(String method, String[] vars, String rawQuery, String contentType, byte[] data, String base, String token) {
        this.method = method;
        this.vars = vars;
        this.base = base;
        this.token = token;
        parseForm(rawQuery);
        String type = contentType == null ? "" : contentType.toLowerCase();
        JsonNode json = null;
        if (type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(data, StandardCharsets.UTF_8));
        } else if (type.startsWith("multipart/")) {
            parseMultipart(contentType, data);
        } else if (data.length > 0) {
            json = readJson(new String(data, StandardCharsets.UTF_8));
        }
        if (json == null && params.containsKey("json")) {
            json = readJson(params.get("json"));
        }
        body = json != null ? json : Store.obj();
    }

    String var(int i) {
        return vars[i];
    }

    String param(String name) {
        String v = params.get(name);
        return v == null || v.isEmpty() ? null : v;
    }

    /** A value from the parameters or, failing that, from the JSON body. */
    String text(String name) {
        String v = param(name);
        if (v == null && body.hasNonNull(name) && !body.get(name).isContainerNode()) {
            v = body.get(name).asText();
        }
        return v == null || v.isEmpty() ? null : v;
    }

    String required(String name) {
        String v = text(name);
        if (v == null) {
            throw new Failure(400, "Missing parameter \"" + name + "\"");
        }
        return v;
    }

    Long number(String name) {
        String v = text(name);
        try {
            return v == null ? null : (long) Double.parseDouble(v);
        } catch (NumberFormatException e) {
            throw new Failure(400, "Parameter \"" + name + "\" is not a number: " + v);
        }
    }

    double decimal(String name) {
        try {
            return Double.parseDouble(required(name));
        } catch (NumberFormatException e) {
            throw new Failure(400, "Parameter \"" + name + "\" is not a number");
        }
    }

    boolean flag(String name) {
        String v = text(name);
        return v != null && (v.equalsIgnoreCase("true") || v.equals("1") || v.equalsIgnoreCase("yes"));
    }

    ObjectNode bodyObject() {
        if (!body.isObject()) {
            throw new Failure(400, "A JSON object was expected");
        }
        return (ObjectNode) body;
    }

    private static JsonNode readJson(String text) {
        try {
            return text.trim().isEmpty() ? null : Store.MAPPER.readTree(text);
        } catch (IOException e) {
            throw new Failure(400, "Malformed JSON: " + e.getMessage());
        }
    }

    private void parseForm(String raw) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            if (!key.isEmpty()) {
                params.put(key, eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
    }

    private void parseMultipart(String contentType, byte[] data) {
        String boundary = null;
        for (String piece : contentType.split(";")) {
            piece = piece.trim();
            if (piece.toLowerCase().startsWith("boundary=")) {
                boundary = piece.substring(9).replace("\"", "");
            }
        }
        if (boundary == null) {
            throw new Failure(400, "Multipart body without boundary");
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(data, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < data.length && data[start] == '-' && data[start + 1] == '-') {
                break;
            }
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(data, delimiter, start);
            if (headersEnd < 0 || next < 0) {
                throw new Failure(400, "Malformed multipart body");
            }
            String headers = new String(data, start, headersEnd - start, StandardCharsets.UTF_8);
            Part part = new Part();
            part.data = Arrays.copyOfRange(data, headersEnd + 4, Math.max(headersEnd + 4, next - 2));
            String name = null;
            for (String line : headers.split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-type:")) {
                    part.type = line.substring(13).trim();
                } else if (lower.startsWith("content-disposition:")) {
                    name = headerAttribute(line, "name");
                    part.fileName = headerAttribute(line, "filename");
                }
            }
            if (name != null) {
                if (part.fileName == null && part.type == null) {
                    params.put(name, new String(part.data, StandardCharsets.UTF_8));
                } else {
                    parts.put(name, part);
                }
            }
            pos = next;
        }
    }

    private static String headerAttribute(String header, String attribute) {
        for (String piece : header.split(";")) {
            piece = piece.trim();
            if (piece.startsWith(attribute + "=")) {
                return piece.substring(attribute.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static String decode(String s) {
        try {
            return s == null ? null : URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            throw new Failure(400, "Malformed encoding: " + s);
        }
    }

    static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
