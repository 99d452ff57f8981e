package com.calnetor.paas.message.model.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Conditions of a query by example, joined with "and" into the where clause (Example.xml,
 * Where_Clause). Each condition is a column and operator fixed by the example class; its value is
 * bound as a parameter, a list value as one parameter per item.
 */
public abstract class AbstractExample {
    private final List<Criterion> criteria = new ArrayList<>();

    public List<Criterion> getCriteria() {
        return criteria;
    }

    protected void addCriterion(String condition, Object value) {
        criteria.add(new Criterion(condition, value));
    }

    public static class Criterion {
        private final String condition;
        private final Object value;

        Criterion(String condition, Object value) {
            this.condition = condition;
            this.value = value;
        }

        public String getCondition() {
            return condition;
        }

        public Object getValue() {
            return value;
        }

        public boolean isListValue() {
            return value instanceof List;
        }
    }
}
