/*
 * Attaches SubtaskCallback as the consumer of the "subtask" queue, the queue SubtaskMonitor fills
 * with the ids of pending subtasks.
 */
package com.calnetor.paas.message.agent.service;

import com.calnetor.paas.utility.mq.MQUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MessageService {
    private final static Logger logger = LoggerFactory.getLogger(MessageService.class);

    @Autowired
    private MQUtil mqUtil;
    @Autowired
    private SubtaskCallback callback;

/**
 *
 * 监听子任务队列
 *
 * */
    public void consume() {
        mqUtil.consumeForQueue("subtask", callback, true);
    }
}
