/*
 * Holds the title and content of one pushed message; either is null when absent.
 */
package com.example.misrobot.futuredoctor.Response;

/**
 * RabbitMQ 推送消息的内容
 */
public class MQResponse {
    private String title;
    private String content;

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
