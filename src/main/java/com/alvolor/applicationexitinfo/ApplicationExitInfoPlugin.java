/*
 * Reads this app's historical process exit records on Android API 30+ and returns them as one JSON
 * string. getApplicationExitInfo fetches the records reflectively from ActivityManager through the
 * current Unity activity's application context. It hands them to convertExitInfoToJson, which
 * reads each record's fields by reflection, names the reason code with getReasonString, and sends
 * ANR traces through AnrTraceParser. Exceptions on any of these paths become a
 * {"success":false,"error":...} object from createErrorResponse instead of propagating.
 */
package com.alvolor.applicationexitinfo;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationExitInfoPlugin {

    /**
     * Gets application exit info and returns it as a JSON string with parsed ANR traces.
     *
     * @param maxReasons Maximum number of exit reasons to retrieve
     * @return JSON string containing exit information with parsed ANR stack traces
     */
    public static String getApplicationExitInfo(int maxReasons) {
        // Below API 30 this returns the error object before any reflection runs.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return createErrorResponse("ApplicationExitInfo API requires Android API 30+");
        }

        try {
            // A null currentActivity throws a NullPointerException here, which the catch below
            // turns into an error response.
            Context context = UnityPlayer.currentActivity.getApplicationContext();
            ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);

            // The method is resolved by name at runtime, so a missing method surfaces as an
            // exception caught below. The arguments passed are the package name, pid 0 to match
            // any process, and the caller's limit.
            Method getProcessExitReasonsMethod = am.getClass().getMethod("getHistoricalProcessExitReasons", String.class, int.class, int.class);

            @SuppressWarnings("unchecked")
            List<Object> exitInfoList = (List<Object>) getProcessExitReasonsMethod.invoke(
                am,
                context.getPackageName(),
                0,
                maxReasons
            );

            return convertExitInfoToJson(exitInfoList);

        } catch (Exception e) {
            return createErrorResponse("Error retrieving exit info: " + e.getMessage());
        }
    }

    /**
     * Converts the list of ApplicationExitInfo objects to JSON string.
     * For ANR records (reason = 6), parses the ANR trace to extract the ANR Name and Stack Trace.
     */
    private static String convertExitInfoToJson(List<Object> exitInfoList) {
        try {
            JSONObject result = new JSONObject();
            JSONArray exitReasonsArray = new JSONArray();

            // A null list throws here and is reported through the outer catch.
            for (Object exitInfo : exitInfoList) {
                JSONObject reasonObj = new JSONObject();

                Class<?> exitInfoClass = exitInfo.getClass();

                // The lookups repeat for every record, and any missing getter aborts the whole
                // conversion.
                Method getReasonMethod = exitInfoClass.getMethod("getReason");
                Method getTimestampMethod = exitInfoClass.getMethod("getTimestamp");
                Method getPidMethod = exitInfoClass.getMethod("getPid");
                Method getProcessNameMethod = exitInfoClass.getMethod("getProcessName");
                Method getDescriptionMethod = exitInfoClass.getMethod("getDescription");
                Method getImportanceMethod = exitInfoClass.getMethod("getImportance");
                Method getPssMethod = exitInfoClass.getMethod("getPss");
                Method getRssMethod = exitInfoClass.getMethod("getRss");

                // The unboxing casts throw on a null or differently typed result, which discards
                // every record, not just this one.
                int reason = (Integer) getReasonMethod.invoke(exitInfo);
                long timestamp = (Long) getTimestampMethod.invoke(exitInfo);
                int pid = (Integer) getPidMethod.invoke(exitInfo);
                String processName = (String) getProcessNameMethod.invoke(exitInfo);
                String description = (String) getDescriptionMethod.invoke(exitInfo);
                int importance = (Integer) getImportanceMethod.invoke(exitInfo);
                long pss = (Long) getPssMethod.invoke(exitInfo);
                long rss = (Long) getRssMethod.invoke(exitInfo);

                reasonObj.put("reason", reason);
                reasonObj.put("reasonString", getReasonString(reason));
                reasonObj.put("timestamp", timestamp);
                reasonObj.put("pid", pid);
                reasonObj.put("processName", processName);
                // A null description becomes an empty string, but processName is passed as is, and
                // org.json's put drops the key when the value is null.
                reasonObj.put("description", description != null ? description : "");
                reasonObj.put("importance", importance);
                reasonObj.put("pss", pss);
                reasonObj.put("rss", rss);

                // For ANR records (reason = 6), parse the trace
                if (reason == 6) {
                    // The inner try confines trace failures to this record, which then gets
                    // "Unknown ANR" and an empty trace.
                    try {
                        Method getTraceInputStreamMethod = exitInfoClass.getMethod("getTraceInputStream");

                        // A null stream is allowed, because parseAnrTrace returns "Unknown ANR"
                        // with an empty trace for it.
                        InputStream traceInputStream = (InputStream) getTraceInputStreamMethod.invoke(exitInfo);

                        AnrTraceParser.AnrReport anrReport = AnrTraceParser.parseAnrTrace(traceInputStream);

                        reasonObj.put("anrName", anrReport.anrName);
                        reasonObj.put("anrStackTrace", anrReport.stackTrace);

                    } catch (Exception e) {
                        reasonObj.put("anrName", "Unknown ANR");
                        reasonObj.put("anrStackTrace", "");
                    }
                } else {
                    // Non-ANR records still get both keys so every entry has the same shape.
                    reasonObj.put("anrName", "");
                    reasonObj.put("anrStackTrace", "");
                }

                exitReasonsArray.put(reasonObj);
            }

            // The success flag is set only after every record has been converted.
            result.put("success", true);
            result.put("exitInfoList", exitReasonsArray);

            return result.toString();

        } catch (Exception e) {
            // Any reflective or JSON failure in any record ends up here, despite the message text.
            return createErrorResponse("JSON parsing error: " + e.getMessage());
        }
    }

    /**
     * Creates an error response JSON.
     */
    private static String createErrorResponse(String errorMessage) {
        try {
            JSONObject errorObj = new JSONObject();
            errorObj.put("success", false);
            errorObj.put("error", errorMessage);
            return errorObj.toString();
        } catch (JSONException e) {
            // This fixed literal keeps the method returning valid JSON even if building the error
            // object throws.
            return "{\"success\":false,\"error\":\"JSON error\"}";
        }
    }

    /**
     * Converts ApplicationExitInfo reason constant to readable string.
     */
    private static String getReasonString(int reason) {
        // A code of 6 gives "ANR", while any value outside 0–16, such as 17 or -1, falls to
        // "UNDEFINED".
        switch (reason) {
            case 0: return "UNKNOWN";
            case 1: return "EXIT_SELF";
            case 2: return "SIGNALED";
            case 3: return "LOW_MEMORY";
            case 4: return "CRASH";
            case 5: return "CRASH_NATIVE";
            case 6: return "ANR";
            case 7: return "INITIALIZATION_FAILURE";
            case 8: return "PERMISSION_CHANGE";
            case 9: return "EXCESSIVE_RESOURCE_USAGE";
            case 10: return "USER_REQUESTED";
            case 11: return "USER_STOPPED";
            case 12: return "DEPENDENCY_DIED";
            case 13: return "OTHER";
            case 14: return "FREEZER";
            case 15: return "PACKAGE_STATE_CHANGE";
            case 16: return "PACKAGE_UPDATED";
            default: return "UNDEFINED";
        }
    }
}
