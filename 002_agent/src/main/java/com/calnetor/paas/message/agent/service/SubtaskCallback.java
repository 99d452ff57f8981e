/*
 * Takes each subtask id from the queue, claims the pending subtask, delivers it through an adapter
 * chosen by its type, stores the outcome, and then updates the parent task's status once all its
 * subtasks are finished. Each message is processed on a shared scheduled pool, and a second
 * scheduled job cancels the run if it is still going after 60 seconds. The claim moves the subtask
 * from PENDING to PROCESSING under a lock on the instance, so later copies of the same id are
 * ignored. sendMessage loads the subject and content templates and fills their ${key} placeholders
 * from the task's args. For types 5 and 6 it replaces the subject with JSON push parameters, and
 * type 3 goes to the mail adapter as ids. A MessageException from any of these steps becomes a
 * FAIL status, with the exception's text as the error message.
 */
package com.calnetor.paas.message.agent.service;

import com.calnetor.paas.message.agent.adapter.Adapter;
import com.calnetor.paas.message.agent.adapter.impl.MobileParams;
import com.calnetor.paas.message.agent.adapter.impl.WebMailAdapter;
import com.calnetor.paas.message.agent.exception.MessageException;
import com.calnetor.paas.message.model.dao.ContentDao;
import com.calnetor.paas.message.model.dao.SubTaskDao;
import com.calnetor.paas.message.model.dao.TaskDao;
import com.calnetor.paas.message.model.entity.Content;
import com.calnetor.paas.message.model.entity.SubTaskExample;
import com.calnetor.paas.message.model.entity.SubTaskWithBLOBs;
import com.calnetor.paas.message.model.entity.Task;
import com.calnetor.paas.message.model.entity.TaskWithBLOBs;
import com.calnetor.paas.message.model.enums.SubTaskStatus;
import com.calnetor.paas.message.model.enums.TaskStatus;
import com.calnetor.paas.utility.JsonUtil;
import com.calnetor.paas.utility.mq.Callback;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class SubtaskCallback implements Callback {

    private final static Logger logger = LoggerFactory.getLogger(SubtaskCallback.class);

    /**
     * One pool runs both the processing jobs and their timeout jobs, with at most 1024 threads
     * running at once; further jobs wait in the pool's queue.
     */
    private ScheduledExecutorService executor = Executors.newScheduledThreadPool(1024);

    /**
     * Maps a subtask type to its adapter. It is filled only through setAdapters, which must run
     * before the first message arrives, and type 3 must map to a WebMailAdapter because
     * sendMessage casts that entry.
     */
    private Map<Short, Adapter> adapters;

    @Autowired
    private TaskDao taskDao;
    @Autowired
    private SubTaskDao subTaskDao;
    @Autowired
    private ContentDao contentDao;

/**
 *
 *
 * 处理队列收到的新message
 * */

    @Override
    public void callback(final String message) {
        // Processing runs on the pool so the queue callback returns at once; the Future it returns
        // lets the timeout job below cancel the run.
        final Future handler = executor.submit(new Runnable() {
            public void run() {
                process(message);
            }
        });

        // After 60 seconds an unfinished run is cancelled with an interrupt. It only stops if the
        // call it is blocked in reacts to the interrupt. A run that stops after the claim leaves
        // the subtask in PROCESSING, which the monitor's PENDING query does not pick up again.
        executor.schedule(new Runnable() {
            @Override
            public void run() {

                if (!handler.isDone()) {

                    handler.cancel(true);
                }
            }
        }, 60L, TimeUnit.SECONDS);
    }

    private void process(String message) {
        // Stays -1 when the message is not a number, and the lookup below is still made with that
        // value.
        long id = -1;
        try {
            id = Long.parseLong(message);
        } catch (NumberFormatException e) {
            logger.error(String.format("ID %s is not a number", message));
        }

        SubTaskWithBLOBs subTask;
        TaskWithBLOBs task;
        // One claim at a time, so two messages for the same id cannot both find status 0.
        synchronized (this) {
            subTask = subTaskDao.getSubTaskById(id);
            if (subTask == null || subTask.getStatus() != SubTaskStatus.PENDING) {
                // 如果子任务不存在或不是准备状态，则忽略这条消息
                return;
            }

            // The parent task is read inside the lock but used afterwards, both for sending and
            // for the status update.
            task = taskDao.getTaskById(subTask.getTaskId());

            subTask.setUpdateTime(new Date());
            subTask.setStatus(SubTaskStatus.PROCESSING);
            subTaskDao.updateSubTask(subTask);  // 将子任务状态设置为SENDING, 表示已取
        }

        // 判断子任务是否可以推送
        if (subTask.getReceiver() == null || "".equals(subTask.getReceiver().trim())) {

            subTask.setStatus(SubTaskStatus.FAIL);
            subTask.setErrorMsg("\u8be5\u7528\u6237\u6ca1\u6709\u6b64\u7c7b\u63a5\u53d7\u7aef");

        } else {
            try {
                // 推送消息
                sendMessage(task, subTask);
                // Reached only when sendMessage returns normally. An unchecked exception from it
                // skips both the final update and the task status update.
                subTask.setStatus(SubTaskStatus.SUCCESS);
            } catch (MessageException e) {
                // The exception text becomes the stored error; for example, a mobile task without
                // toAppId stores "No toAppId in custom params".
                subTask.setErrorMsg(e.getErrorMessage());
                subTask.setStatus(SubTaskStatus.FAIL);
            }
        }

        subTask.setUpdateTime(new Date());
        // Persists the final SUCCESS or FAIL status and any error text; this must happen before
        // updateTaskStatus counts this task's subtasks.
        subTaskDao.updateSubTask(subTask);   // 更新子任务已完成的状态

        // Runs outside the lock, so every finished subtask checks again whether its whole task is
        // now complete.
        updateTaskStatus(task);
    }

    // 按子任务类型选择 adapter 推送消息
    private void sendMessage(TaskWithBLOBs task, SubTaskWithBLOBs subTask) throws MessageException {
        // Type 3 bypasses the template handling below: the mail adapter receives the subject and
        // content ids, the raw args string and the app id.
        if (subTask.getType() == 3) {
            // 邮件特殊处理

            WebMailAdapter webMailAdapter = (WebMailAdapter) adapters.get(subTask.getType());
            webMailAdapter.send(subTask.getReceiver(), task.getSubjectId(), task.getContentId(), task.getArgs(), task.getAppId());
            subTask.setStatus(SubTaskStatus.SUCCESS);
            return;
        }

        // Invalid or missing args JSON is only logged; args stays null and templates are sent
        // unrendered.
        Map<String, String> args = null;
        try {
            args = (Map<String, String>) JsonUtil.toObject(task.getArgs(), Map.class);
        } catch (IOException | IllegalArgumentException e) {
            logger.error(String.format("Args \"%s\" is not a valid json", task.getArgs()));
        }

        Adapter adapter = adapters.get(subTask.getType());
        // An unknown type becomes a MessageException whose text includes the type, so process
        // records the subtask as FAIL.
        if (adapter == null) {
            throw new MessageException(String.format("\u7c7b\u578b\u9519\u8bef: %s \u6ca1\u6709\u5bf9\u5e94\u7684adapter.", subTask.getType()));
        } else {
            Content subjectContent = contentDao.getContentById(task.getSubjectId());
            String subject = null;
            // A missing subject record leaves the subject null; an existing one is rendered only
            // when args parsed.
            if (subjectContent != null) {
                subject = subjectContent.getContent();
                if (args != null) {
                    subject = renderTemplate(subject, args);
                }
            }

            // 移动端推送：主题替换为序列化后的推送参数
            if (subTask.getType() == 5 || subTask.getType() == 6) {
                Map<String, String> customParams = null;
                try {
                    // Unlike args, custom params that cannot be parsed abort the send with "System
                    // Error".
                    customParams = (Map<String, String>) JsonUtil.toObject(task.getCustomParams(), Map.class);
                } catch (IOException | IllegalArgumentException e) {
                    throw new MessageException("System Error");
                }
                // If params are missing or cannot be parsed the empty map is kept.
                Map<String, Object> customFields = new HashMap<String, Object>();
                try {
                    customFields = (Map<String, Object>) JsonUtil.toObject(task.getParams(), Map.class);
                } catch (IOException | IllegalArgumentException e) {
                    logger.error("Custom fields cannot serialize {}", task.getParams(), e);

                }

                MobileParams mobileParams = new MobileParams();
                // A null customParams map and one without toAppId both end in the same exception.
                // The value is converted with toString, so {"toAppId":"42"} and {"toAppId":42}
                // both give app id 42.
                Object toAppId = customParams == null ? null : customParams.get("toAppId");
                if (toAppId == null) {
                    throw new MessageException("No toAppId in custom params");
                }
                mobileParams.setAppId(Long.parseLong(toAppId.toString()));
                mobileParams.setCustomFields(customFields);
                try {
                    // For types 5 and 6 the rendered subject is discarded, and the adapter
                    // receives this JSON of the app id and custom fields as its subject.
                    subject = JsonUtil.toJson(mobileParams);
                } catch (IOException e) {
                    throw new MessageException("System Error");
                }
            }

            // 格式化内容
            Content contentObject = contentDao.getContentById(task.getContentId());
            // args may be null here, and renderTemplate then returns the content unchanged, so its
            // placeholders reach the receiver as written.
            String content = renderTemplate(contentObject.getContent(), args);
            try {
                // Any adapter exception, checked or not, is logged and rethrown as
                // MessageException, so the subtask is marked FAIL with that exception's message.
                adapter.send(subTask.getReceiver(), subject, content, contentObject.getContentType());
            } catch (Exception e) {
                logger.error("Unexcepted error.", e);
                throw new MessageException(e.getMessage());
            }
        }
    }

    // 子任务全部完成更新主任务状态
    private void updateTaskStatus(Task task) {
        SubTaskExample uncompleteExample = new SubTaskExample();
        // Counts this task's subtasks whose status is PROCESSING or lower as unfinished, and the
        // task status is set only when that count is zero.
        uncompleteExample.createCriteria().andTaskIdEqualTo(task.getId()).andStatusLessThanOrEqualTo(SubTaskStatus.PROCESSING);
        if (subTaskDao.countSubTaskByExample(uncompleteExample) == 0) {
            SubTaskExample failExample = new SubTaskExample();
            failExample.createCriteria().andTaskIdEqualTo(task.getId()).andStatusEqualTo(SubTaskStatus.FAIL);

            SubTaskExample successExample = new SubTaskExample();
            successExample.createCriteria().andTaskIdEqualTo(task.getId()).andStatusEqualTo(SubTaskStatus.SUCCESS);

            // Example with three finished subtasks: three SUCCESS gives SENT, three FAIL gives
            // FAIL, and two SUCCESS plus one FAIL gives PARTIALLY_FAIL.
            if (subTaskDao.countSubTaskByExample(failExample) == 0) {
                task.setStatus(TaskStatus.SENT);
            } else if (subTaskDao.countSubTaskByExample(successExample) == 0) {
                task.setStatus(TaskStatus.FAIL);
            } else {
                task.setStatus(TaskStatus.PARTIALLY_FAIL);
            }

            // Written only when no subtask is unfinished; calls made before that leave the task
            // row unchanged.
            taskDao.updateTask(task);
        }
    }

    /**
     * Entries are applied one after another in map order, so a value that itself contains ${other}
     * is replaced only if the entry for other comes later.
     */
    private String renderTemplate(String content, Map<String, String> args) {
        if (args != null) {
            for (Map.Entry<String, ?> entry : args.entrySet()) {
                // Replaces every "${key}" with its value: args {"name":"A"} turns "Hi ${name}"
                // into "Hi A", a number or null as written, e.g. "7" or "null"; placeholders with no
                // entry stay as they are.
                content = content.replace(String.format("${%s}", entry.getKey()), String.valueOf(entry.getValue()));
            }
        }
        return content;
    }

    /**
     * The map is stored as given and read by every sendMessage call, so it must be set before any
     * messages arrive.
     */
    public void setAdapters(Map<Short, Adapter> adapters) {
        this.adapters = adapters;
    }
}
