/*
 * Packs a message and its link information into one JSON string with keys "msg" and "link", with
 * the link object converted by fastjson.
 */
package kd.fi.cal.common.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.fi.cal.common.model.LogLinkInfo;

/**
 * 业务日志的带联查信息的日志标签：{"msg":错误信息,"link":联查信息}
 */
public class LogMessageBuilder {

	public static String buildLogTag(String msg, LogLinkInfo linkInfo) {
		JSONObject tag = new JSONObject();
		tag.put("msg", msg);
		tag.put("link", JSON.toJSON(linkInfo));
		return tag.toJSONString();
	}
}
