/*
 * Builds token conditions for application_info queries; each call appends one criterion and
 * returns the same Criteria for chaining.
 */
package com.calnetor.paas.message.model.entity;

/**
 * Conditions on application_info rows.
 */
public class ApplicationInfoExample extends AbstractExample {

    public Criteria createCriteria() {
        return new Criteria();
    }

    public class Criteria {
        public Criteria andTokenEqualTo(String value) {
            addCriterion("token =", value);
            return this;
        }
    }
}
