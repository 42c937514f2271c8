package com.melteno.analytics.thinkingdata.control;

import org.json.JSONObject;

/**
 * SDK服务端动态配置接口（当前支持数据采集频次调控接口）
 *
 */
public interface IRateControl {

    /**
     * SDK是否开启
     *
     * @return 是否开启
     */
    boolean isOn();

    /**
     * 事件类型是否开启
     *
     * @param eventType 事件类型
     * @return 是否开启
     */
    boolean isEventOnWithType(String eventType);

    /**
     * 事件名称是否开启
     *
     * @param eventName 事件名称
     * @return 是否开启
     */
    boolean isEventOnWithName(String eventName);

    /**
     * 客户端上下线开关接口，优选级最高
     *
     * @param enable 开关状态
     */
    void userEnable(boolean enable);

    /**
     * 获取客户端上下线开关接口状态
     *
     * @return 开关状态
     */
    boolean isUserEnabled();

    /**
     * 获取事件类型，有过滤条件时判断是否满足过滤条件
     *
     * @param eventName 事件名称
     * @param properties 事件属性
     * @return 事件类型，如无配置，默认：biz
     */
    default String getEventType(String eventName, JSONObject properties) {
        // Properties are ignored here, so an implementation that does not override this resolves
        // the type from the event name alone. The default type applies when nothing is configured.
        return getEventType(eventName);
    }

    /**
     * 获取有过滤条件的事件的类型
     *
     * @param eventName 事件名称
     * @return 事件类型，如无配置，默认：biz
     */
    String getEventType(String eventName);

    /**
     * 用户标签变化时刷新采样结果
     */
    default void onUserTagsChanged() {
    }
}
