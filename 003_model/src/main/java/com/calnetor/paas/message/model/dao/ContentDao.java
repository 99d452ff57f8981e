/*
 * Stores content rows and reads them back, either by md5 plus content type or by primary key. The
 * md5 lookup returns null when nothing matches, and the primary-key lookup hands back whatever the
 * mapper returns. Each public call made through the Spring proxy runs in a transaction because of
 * the class-level @Transactional.
 */
package com.calnetor.paas.message.model.dao;

import com.calnetor.paas.message.model.entity.Content;
import com.calnetor.paas.message.model.entity.ContentExample;
import com.calnetor.paas.message.model.mapper.ContentMapper;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional
public class ContentDao {

	@Autowired
	ContentMapper contentMapper;
	
	private static final Logger logger = LoggerFactory.getLogger(ContentDao.class);
	
	/**
	 * Any failure from the mapper insert goes straight to the caller, so callers must handle
	 * Throwable.
	 */
	public void insertContent(Content content) throws Throwable {
		contentMapper.insert(content);
	}
	
	/**
	 * Both md5 and contentType must match. When several rows match, only the first in the mapper's
	 * order is returned, and when none match the result is null.
	 */
	public Content  getContentByMd5AndContentType(String md5, int contentType) {
		ContentExample example = new ContentExample();
		example.createCriteria().andMd5EqualTo(md5).andContentTypeEqualTo(contentType);
		List<Content> contents = contentMapper.selectByExample(example);
		Content content = null;
		if(contents.size() > 0)
			content = contents.get(0);
		return content;
	}
	
	public Content getContentById(Long id) {
		// Logs the mapper, the id and the result at info level around the lookup, with no effect
		// on the value returned.
		logger.info("contentMapper::"+contentMapper);
		Content content = contentMapper.selectByPrimaryKey(id);
		logger.info("contentId**"+id);
		logger.info("content return"+content);
		return content;
	}
}
