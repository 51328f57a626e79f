/*
 * Maps an HTTP status code to a readable phrase with one switch, for messages where the response
 * carries no reason phrase. Only client and server error codes are listed. Any other code, whether
 * informational, success, redirect or an unlisted error, falls through to a generic label built
 * from the number.
 */
package com.altero.pugpigbolt.util;

public class HttpUtils {
    /**
     * The standard reason phrase of an unsuccessful HTTP status code (HTTP/2 responses carry none).
     */
    public static String httpStatusFromCode(int code) {
        switch (code) {
            // Each case returns directly, so no break statements are needed.
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 402: return "Payment Required";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 406: return "Not Acceptable";
            case 407: return "Proxy Authentication Required";
            case 408: return "Request Timeout";
            case 409: return "Conflict";
            case 410: return "Gone";
            case 411: return "Length Required";
            case 412: return "Precondition Failed";
            case 413: return "Content Too Large";
            case 414: return "URI Too Long";
            case 415: return "Unsupported Media Type";
            case 416: return "Range Not Satisfiable";
            case 417: return "Expectation Failed";
            case 421: return "Misdirected Request";
            case 422: return "Unprocessable Content";
            case 426: return "Upgrade Required";
            case 428: return "Precondition Required";
            case 429: return "Too Many Requests";
            case 431: return "Request Header Fields Too Large";
            case 451: return "Unavailable For Legal Reasons";
            case 500: return "Internal Server Error";
            case 501: return "Not Implemented";
            case 502: return "Bad Gateway";
            case 503: return "Service Unavailable";
            case 504: return "Gateway Timeout";
            case 505: return "HTTP Version Not Supported";
            case 511: return "Network Authentication Required";
            // Example: 499 is not listed and gives "HTTP 499", and 302 gives "HTTP 302".
            default: return "HTTP " + code;
        }
    }
}
