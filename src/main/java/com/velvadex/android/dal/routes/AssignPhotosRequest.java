/*
 * Sends a GET to the workouts assign_photos endpoint carrying credentials, a workout id and a
 * comma-joined uuid list, and parses the reply as an API 3.1 response. Callers build the list with
 * createPhotoString, pass it to the constructor, then call doRequest.
 */
package com.velvadex.android.dal.routes;

import com.velvadex.android.api.MMFAPI;
import com.velvadex.android.api.MMFAPIParameters;
import com.velvadex.android.api.data.PhotoInfo;
import com.velvadex.android.dal.ServerRequest;
import com.velvadex.android.dal.api3.Response31;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidParameterException;
import java.util.List;

/**
 * Assigns photos taken during a workout (by their uuids) to the saved workout.
 */
public class AssignPhotosRequest extends ServerRequest<AssignPhotosRequest.AssignPhotosResponse> {

	private static final String ASSIGN_PHOTOS_METHOD = "assign_photos";

	private String user;
	private String password;
	private Long workoutId;
	private String photos;

	/**
	 * @param photos photo uuids as made by {@link #createPhotoString(List)}
	 */
	public AssignPhotosRequest(String user, String password, Long workoutId, String photos) {
		this.user = user;
		this.password = password;
		this.workoutId = workoutId;
		this.photos = photos;
	}

	/**
	 * @return the photos' uuids separated by commas, or null when there are none
	 */
	public static String createPhotoString(List<PhotoInfo> photos) {
		// Null and empty lists both give null, not an empty string.
		if (photos == null || photos.isEmpty()) {
			return null;
		}
		StringBuilder photoString = new StringBuilder();
		for (PhotoInfo photo : photos) {
			// A comma goes before every uuid but the first; for example uuids a, b and c give
			// "a,b,c", with no trailing separator.
			if (photoString.length() > 0) {
				photoString.append(',');
			}
			photoString.append(photo.uuid);
		}
		return photoString.toString();
	}

	public int doRequest() throws InvalidParameterException, UnsupportedEncodingException {
		MMFAPIParameters params = new MMFAPIParameters("json");
		params.put("u", user);
		params.put("p", password);
		params.put("workout_id", workoutId);
		params.put("photos", photos);
		// All four values travel in the query string of a GET composed under the workouts/ path.
		return doGetRequest(MMFAPI.composeUrl("workouts/", ASSIGN_PHOTOS_METHOD, params.getParameters()));
	}

	@Override
	public AssignPhotosResponse parseResponse(InputStream inputStream) {
		return Response31.fromJson(inputStream, AssignPhotosResponse.class);
	}

	/**
	 * Typed as Object: the only shown caller checks that some output came back, never its content.
	 */
	public static class AssignPhotosResponse extends Response31<Object> {
	}
}
