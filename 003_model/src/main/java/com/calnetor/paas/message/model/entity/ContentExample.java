/*
 * Builds md5 and content_type conditions for content queries; each Criteria call adds to its
 * enclosing example's list, so two calls form an "and" of both.
 */
package com.calnetor.paas.message.model.entity;

/**
 * Conditions on content rows.
 */
public class ContentExample extends AbstractExample {

    public Criteria createCriteria() {
        return new Criteria();
    }

    public class Criteria {
        public Criteria andMd5EqualTo(String value) {
            addCriterion("md5 =", value);
            return this;
        }

        public Criteria andContentTypeEqualTo(Integer value) {
            addCriterion("content_type =", value);
            return this;
        }
    }
}
