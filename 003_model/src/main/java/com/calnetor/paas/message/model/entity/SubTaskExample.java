/*
 * Builds task and status conditions on sub_task. For example, task_id = 2 with status <= 1 counts
 * a task's subtasks that are still at status 0 or 1.
 */
package com.calnetor.paas.message.model.entity;

import java.util.List;

/**
 * Conditions on sub_task rows.
 */
public class SubTaskExample extends AbstractExample {

    public Criteria createCriteria() {
        return new Criteria();
    }

    public class Criteria {
        public Criteria andTaskIdEqualTo(Long value) {
            addCriterion("task_id =", value);
            return this;
        }

        public Criteria andTaskIdIn(List<Long> value) {
            addCriterion("task_id in", value);
            return this;
        }

        public Criteria andStatusEqualTo(Integer value) {
            addCriterion("status =", value);
            return this;
        }

        public Criteria andStatusLessThanOrEqualTo(Integer value) {
            addCriterion("status <=", value);
            return this;
        }
    }
}
