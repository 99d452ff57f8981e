/*
 * The only condition on task rows is that the id is in a given list.
 */
package com.calnetor.paas.message.model.entity;

import java.util.List;

/**
 * Conditions on task rows.
 */
public class TaskExample extends AbstractExample {

    public Criteria createCriteria() {
        return new Criteria();
    }

    public class Criteria {
        public Criteria andIdIn(List<Long> value) {
            addCriterion("id in", value);
            return this;
        }
    }
}
