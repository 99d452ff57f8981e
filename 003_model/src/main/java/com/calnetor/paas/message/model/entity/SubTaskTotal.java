/*
 * One grouped row from getSubTaskTotalByIds: a task id, a status, and how many of that task's
 * subtasks are in that status.
 */
package com.calnetor.paas.message.model.entity;

/**
 * Count of a task's sub tasks in one status (SubTaskMapper.selectByTaskIds).
 */
public class SubTaskTotal {
    private Long taskId;
    private Integer status;
    private Long total;

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Long getTotal() {
        return total;
    }

    public void setTotal(Long total) {
        this.total = total;
    }
}
