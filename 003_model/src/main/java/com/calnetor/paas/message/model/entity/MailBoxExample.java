/*
 * Builds account, status, id and id-list conditions on mail_box; the DAO test uses them to count
 * rows, find the largest id and update status on several letters at once.
 */
package com.calnetor.paas.message.model.entity;

import java.util.List;

/**
 * Conditions on mail_box rows, by account, status and id.
 */
public class MailBoxExample extends AbstractExample {

    public Criteria createCriteria() {
        return new Criteria();
    }

    public class Criteria {
        public Criteria andAccountEqualTo(String value) {
            addCriterion("account =", value);
            return this;
        }

        public Criteria andStatusEqualTo(MailBoxW.Status value) {
            addCriterion("status =", value);
            return this;
        }

        public Criteria andIdEqualTo(Long value) {
            addCriterion("id =", value);
            return this;
        }

        public Criteria andIdIn(List<Long> value) {
            addCriterion("id in", value);
            return this;
        }
    }
}
