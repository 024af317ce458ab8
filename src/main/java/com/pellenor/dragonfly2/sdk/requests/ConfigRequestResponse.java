/*
 * Mirrors the app configuration as one flat object, used both for posted updates and for reads.
 * Gson maps these field names to the JSON keys by default, and the boxed types let an absent key
 * stay null.
 */
package com.pellenor.dragonfly2.sdk.requests;

public class ConfigRequestResponse {
    public String site_id;
    public String site_username;
    public String site_password;
    public Integer log_level;
    public Integer webserver_port;
    public Boolean webserver_ssl_supported;
    public String webserver_keystore_file;
    public String webserver_keystore_password;
    public Boolean webserver_websockets_enabled;
    public Boolean webserver_authentication_required;
    public Boolean jmx_remote_monitoring_enabled;
    public Integer jmx_rmi_registry_port;
    public Integer jmx_rmi_server_port;
	public Boolean audible_status_enabled;
    public Integer cam_image_width;
    public Integer cam_image_height;
    public Integer cam_preview_option;
    public Float cam_fov;
    public String cam_source;
    public String cam_mode;
    public String cam_calibration_file;
    public Integer map_calibration_method;
    public Integer position_upload_interval;
    public String path_to_chromium;
    public Boolean position_upload_store;
    public Boolean position_log_enabled;
    public Boolean map_fusion_enabled;
    public Boolean video_recording_enabled;
    public String path_to_depth_prediction_fw;
    public String depth_prediction_model;
    public Boolean map_sync_enabled;
    /**
     * When true, the frame handler keeps the default map in step with the current map and resets
     * the map after a long lost state.
     */
    public Boolean driving_mode;
    public Boolean start_positioning_oninit;
    /**
     * Rewritten with the current map name when update_default_map_onchange is on in driving mode.
     */
    public String default_map;	
    public Boolean update_default_map_onchange;
    /**
     * Seconds spent in the lost state before a map reset; the frame handler raises values below 10
     * to 10.
     */
    public Integer reset_map_onlost_threshold;
}
