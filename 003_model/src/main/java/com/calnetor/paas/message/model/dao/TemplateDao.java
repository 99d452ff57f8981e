/*
 * Loads one template by primary key and logs the id and result at info level. The mapper's result
 * is passed straight through, and callers get it back from a method named getContentById.
 */
package com.calnetor.paas.message.model.dao;

import com.calnetor.paas.message.model.entity.Template;
import com.calnetor.paas.message.model.mapper.TemplateMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional
public class TemplateDao {
	
	@Autowired
	TemplateMapper templateMapper;

	private static final Logger logger = LoggerFactory.getLogger(TemplateDao.class);

	public Template getContentById(Long id) {
		Template template = templateMapper.selectByPrimaryKey(id);
		logger.info("template**"+id);
		logger.info("tempate return"+template);
		return template;
	}
}
