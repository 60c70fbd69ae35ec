/*
 * Holds shared constants for server calls: request parameter names, event type ids, endpoint paths
 * and the base domain. Interface fields are implicitly public, static and final, so callers read
 * them directly.
 */
package com.ixbenix.rsda.api;

public interface Resource {

    String SOURCE = "NYSDOT";
	String PARAM_APP_VERSION = "appVersion";
	String PARAM_UNIQUE = "uniqueID";
	String PARAM_TIMESTAMP = "timestamp";
	String PARAM_TOKEN = "tokenID";

	int ID_DAMAGE_FEATURE = 14;
	int ID_ROAD_STATUS = 15;

	String LOCAL_LANGUAGE = "en";

	String APP_DOMAIN_STAGING = "https://staging-api.example/api/";
	   String APP_DOMAIN_PROD = "https://api.example/api/";



    String URL_GET_WTA = "api/wta/GetWTA";

    String URL_UPDATE_WTA_CONDITIONS = "api/wta/UpdateWTAConditions";

    String URL_GET_WTA_CONFIG = "wta/GetWTAConfig";

	String URL_GET_LOCATION_INFORMATION = "ers/GetLocationInformation";

	String URL_GET_CONFIG = "ers/GetErsConfig";

	/**
	 * Concatenated at compile time, so this resolves to the events path with typeId=14; the road
	 * status path below does the same with 15.
	 */
	String URL_GET_DAMAGE_FEATURE_LIST = "ers/GetEventsByType?typeId=" + ID_DAMAGE_FEATURE;

	String URL_GET_ROAD_STATUS_LIST = "ers/GetEventsByType?typeId=" + ID_ROAD_STATUS;

	String URL_POST_SUBMIT_ERS_EVENT = "ers/SaveErsEvent";

	String URL_POST_ERS_ATTACH_FILE= "ers/AttachFile";
    String URL_LOGIN ="AuthenticateUser" ;


	/**
	 * The {x} and {y} tokens stay in the string for callers to replace; they sit in the lat and
	 * lng query parameters.
	 */
	String URL_ROAD_CONDITION_DETAIL = "GetWinterRoadConditionByLatLng?"
        +"format=json"
        +"&lat={x}&lng={y}&distance=10"
        +"&z=10"
        +"&key=YOUR_API_KEY";

        /**
         * Picks the production domain; the staging constant is declared alongside it.
         */
        String APP_DOMAIN = APP_DOMAIN_PROD;

       String URL_ROAD_CONDITION_TILES = "map/mapWta/{x}/{y}/{z}";

}
