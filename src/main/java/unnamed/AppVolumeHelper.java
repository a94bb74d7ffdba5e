package unnamed;

import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Reads the App Volumes Manager's JSON answers.
 */
public class AppVolumeHelper {
    /**
     * For each answer, the array of objects under the key (an answer that is itself an array is
     * taken whole); answers that do not parse or lack the key give nothing. Null when the list is
     * null.
     */
    public static ArrayList parseData(ArrayList answers, String key) {
        if (answers == null) {
            return null;
        }
        ArrayList arrays = new ArrayList();
        for (Object answer : answers) {
            try {
                Object json = new JSONParser().parse((String) answer);
                if (json instanceof JSONObject && ((JSONObject) json).get(key) instanceof JSONArray) {
                    arrays.add(((JSONObject) json).get(key));
                } else if (json instanceof JSONArray) {
                    arrays.add(json);
                }
            } catch (Exception e) {
                System.err.println("[AppVolumeHelper] cannot parse the " + key + " answer: " + e.getMessage());
            }
        }
        return arrays;
    }
}
