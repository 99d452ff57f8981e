/*
 * Stores a task with its body content and one subtask per receiver (the receivers are the first
 * argument, comma-separated) through the DAOs of message-model-beans.xml, then reads them back. The
 * database named in message-model.properties and its tables are created when missing.
 */
package com.calnetor.paas.message.model.example;

import com.calnetor.paas.message.model.dao.ContentDao;
import com.calnetor.paas.message.model.dao.SubTaskDao;
import com.calnetor.paas.message.model.dao.TaskDao;
import com.calnetor.paas.message.model.entity.Content;
import com.calnetor.paas.message.model.entity.SubTask;
import com.calnetor.paas.message.model.entity.SubTaskTotal;
import com.calnetor.paas.message.model.entity.SubTaskWithBLOBs;
import com.calnetor.paas.message.model.entity.TaskWithBLOBs;
import com.calnetor.paas.message.model.enums.SubTaskStatus;
import com.calnetor.paas.message.model.enums.TaskStatus;
import com.calnetor.paas.utility.MD5;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.support.ClassPathXmlApplicationContext;

public class MessageModelExample {

    public static void main(String[] args) throws Throwable {
        // Each comma-separated item becomes a subtask exactly as written, without trimming, so "a,
        // b" stores the receiver " b".
        String receivers = args.length > 0 ? args[0] : "13800000001,13800000002";
        // Closing the context at the end of the block releases its beans.
        try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("message-model-beans.xml")) {
            ContentDao contentDao = context.getBean(ContentDao.class);
            TaskDao taskDao = context.getBean(TaskDao.class);
            SubTaskDao subTaskDao = context.getBean(SubTaskDao.class);

            // The same text of the same type is stored once and found again by its md5.
            String text = "Hello ${name}, your code is ${code}.";
            // The same text always gives the same md5, so a second run finds the row stored by the
            // first and inserts nothing.
            Content content = contentDao.getContentByMd5AndContentType(MD5.md5(text), 0);
            if (content == null) {
                content = new Content();
                content.setMd5(MD5.md5(text));
                content.setContentType(0);
                content.setContent(text);
                // insertContent sets the new id on the entity, which the task uses below.
                contentDao.insertContent(content);
            }

            TaskWithBLOBs task = new TaskWithBLOBs();
            task.setAppId(1L);
            // No subject id is set, so the task stores none.
            task.setContentId(content.getId());
            task.setStatus(TaskStatus.SENDING);
            // The args name both placeholders of the stored text, name and code.
            task.setArgs("{\"name\":\"Ann\",\"code\":\"4711\"}");
            Long taskId = taskDao.insertTask(task);

            List<SubTask> subTasks = new ArrayList<>();
            for (String receiver : receivers.split(",")) {
                SubTask subTask = new SubTask();
                subTask.setTaskId(taskId);
                // Every subtask gets type 1, whatever the receiver is.
                subTask.setType((short) 1);
                subTask.setStatus(SubTaskStatus.PENDING);
                subTask.setReceiver(receiver);
                subTasks.add(subTask);
            }
            // The subtasks go in one batch; their ids are not needed here, because the subtasks
            // are read back by task id.
            subTaskDao.batchInsert(subTasks);

            TaskWithBLOBs stored = taskDao.getTaskById(taskId);
            System.out.println("task " + stored.getId() + " status " + stored.getStatus() + " args " + stored.getArgs()
                    + " content " + stored.getContentId() + ": " + contentDao.getContentById(stored.getContentId()).getContent());
            for (SubTaskWithBLOBs subTask : subTaskDao.getSubTasksByTaskId(taskId)) {
                System.out.println("  subtask " + subTask.getId() + " type " + subTask.getType() + " status "
                        + subTask.getStatus() + " to " + subTask.getReceiver());
            }
            // Takes task ids as a comma-separated string, here just one. The two default
            // receivers, both pending, give one line: "2 subtask(s) in status" followed by that
            // status.
            for (SubTaskTotal total : subTaskDao.getSubTaskTotalByIds(taskId.toString())) {
                System.out.println("  " + total.getTotal() + " subtask(s) in status " + total.getStatus());
            }
        }
    }
}
