/*
 * Boots the agent. It builds the Spring context from the classpath XML, starts the subtask
 * monitor, and then calls the message service's consume as the last step of main.
 */
package com.calnetor.paas.message.agent;

import com.calnetor.paas.message.agent.monitor.SubtaskMonitor;
import com.calnetor.paas.message.agent.service.MessageService;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class AgentLauncher {

    public static void main(String[] args) {
        ApplicationContext applicationContext = new ClassPathXmlApplicationContext("context/message-beans.xml");

        SubtaskMonitor subtaskMonitor = applicationContext.getBean(SubtaskMonitor.class);
        subtaskMonitor.start();

        MessageService messageService = applicationContext.getBean(MessageService.class);
        messageService.consume();
    }
}
