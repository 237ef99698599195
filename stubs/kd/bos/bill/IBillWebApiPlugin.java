package kd.bos.bill;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

/**
 * Stands in for the platform: the web-API plug-in that the platform loads and calls.
 */
public interface IBillWebApiPlugin {
    ApiResult doCustomService(Map<String, Object> params);
}
