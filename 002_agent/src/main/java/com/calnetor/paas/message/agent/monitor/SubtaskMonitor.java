/*
 * Once a minute, reads every subtask still in PENDING status and publishes all their ids together
 * in one call to the "subtask" queue, which MessageService consumes through SubtaskCallback. An id
 * stays PENDING until a consumer claims it, so the same id can be published in several rounds. The
 * consumer ignores any id whose subtask is no longer pending.
 */
package com.calnetor.paas.message.agent.monitor;

import com.calnetor.paas.message.model.dao.SubTaskDao;
import com.calnetor.paas.message.model.entity.SubTask;
import com.calnetor.paas.message.model.entity.SubTaskExample;
import com.calnetor.paas.message.model.enums.SubTaskStatus;
import com.calnetor.paas.utility.mq.MQUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SubtaskMonitor extends Thread {
    private final static Logger logger = LoggerFactory.getLogger(SubtaskMonitor.class);

    @Autowired
    private MQUtil mqUtil;
    @Autowired
    private SubTaskDao subTaskDao;

    @Override
    public void run() {
        // Polls forever; an interrupt or a failed round is only logged, so the thread never stops.
        while(true) {
            try {
                SubTaskExample subTaskExample = new SubTaskExample();
                subTaskExample.createCriteria().andStatusEqualTo(SubTaskStatus.PENDING); // 查询准备状态的子任务
                List<SubTask> subTaskList = subTaskDao.getSubTasksByExample(subTaskExample);

                // The array is empty when nothing is pending, and it is still published.
                String[] subTaskIds = new String[subTaskList.size()];
                for(int i = 0; i < subTaskList.size(); i++) {
                    subTaskIds[i] = subTaskList.get(i).getId().toString();
                }

                mqUtil.publishToQueue("subtask", subTaskIds);
            } catch (RuntimeException e) {
                logger.error("Queueing waiting subtasks failed", e);
            }

            try {
                // The 60-second pause is taken after every round, including rounds that failed.
                Thread.sleep(60 * 1000);
            } catch (InterruptedException e) {
                logger.error("Unexpected error", e);
            }
        }
    }
}
