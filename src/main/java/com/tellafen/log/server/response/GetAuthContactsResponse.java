/*
 * Splits the response's comma-separated "userids" value into a list of ids. If the key is missing
 * or blank, the result is an empty list, never null.
 */
package com.tellafen.log.server.response;

import com.tellafen.crypto.enroll.server.ResponseDataException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GetAuthContactsResponse {

	public static List<String> parse(JSONObject obj) throws ResponseDataException {
		List<String> userIds = new ArrayList<String>();
		String userIdStr = obj.optString("userids");
		if(userIdStr ==null || "".equals(userIdStr)){
			return userIds;
		}
		// Entries are not trimmed, so "a, b" gives "a" and " b". An empty middle entry such as the
		// one in "a,,b" is kept.
		String[] userIdArray = userIdStr.split(",");
		for(String userId : userIdArray){
			userIds.add(userId);
		}
		return userIds;
	}
	
	
}
