/*
 * Serves mailbox reads, counts and updates, and inserts content rows. Nearly every method passes
 * straight through to MailBoxMapper or ContentMapper, some with info logging around the result.
 * Paging, ordering and status filtering happen inside the mapper statements, which receive the
 * caller's order column, direction flag and page values unchanged.
 */
package com.calnetor.paas.message.model.dao;

import com.calnetor.paas.message.model.entity.Content;
import com.calnetor.paas.message.model.entity.MailBox;
import com.calnetor.paas.message.model.entity.MailBoxExample;
import com.calnetor.paas.message.model.entity.MailBoxW;
import com.calnetor.paas.message.model.mapper.ContentMapper;
import com.calnetor.paas.message.model.mapper.MailBoxMapper;
import com.calnetor.paas.utility.model.Page;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional
public class WebDao {
	
	private static final Logger logger = LoggerFactory.getLogger(WebDao.class);
	
	@Autowired
	private MailBoxMapper mailBoxMapper;
	
	@Autowired
	private ContentMapper contentMapper;
	
	/**
	 * Returns the same Content after the insert, so any key the mapper writes back is visible to
	 * the caller.
	 */
	public Content insertSubject(Content content) {
		contentMapper.insert(content);
		return content;
	}
	
	public Page<MailBoxW> searchLetterPage(String account, MailBoxW.Status status, String order, Boolean isAsc, Integer pageIndex, Integer pageSize) throws Throwable{
		Page<MailBoxW> mailList = mailBoxMapper.selectMailBoxPage(account, status, order, isAsc, pageIndex, pageSize);
		
		// A null page is only logged, then returned as is, so callers must check for null
		// themselves.
		if (null == mailList) {
			logger.info("WebDao: mailList is null");
		} else {
			logger.info("MailList totalcount: " + mailList.getTotalcount());
		}
		
		return mailList;
	}
	
	public MailBoxW selectMailBoxById(String account, Long mailId) throws Throwable{
		// Both account and mailId are passed, which scopes the lookup to that account. The result
		// is returned whether or not a mail was found.
		MailBoxW mail = mailBoxMapper.selectMailBoxById(account, mailId);
		
		if (null == mail) {
			logger.info("WebDao: mail not exist");
		} else {
			logger.info("mail account: " + mail.getAccount());
		}
		
		return mail;
	}
	
	public List<MailBoxW> selectMailBox(MailBoxW mailBoxW, Date startTime, Long gtId, String order, Boolean isAsc) throws Throwable {
		
		// Only account and status are read from mailBoxW, so mailBoxW must be non-null. startTime
		// and gtId are passed on as further filters, along with the caller's ordering.
		List<MailBoxW> mailBoxWList = mailBoxMapper.selectMailBox(mailBoxW.getAccount(), mailBoxW.getStatus(), 
				startTime, gtId, order, isAsc);
		
		if (null == mailBoxWList && mailBoxWList.size() > 0) {
			logger.info("WebDao: mail not exist");
		} else {
			logger.info("mail account: " + mailBoxWList.size());
		}
		
		return mailBoxWList;
	}
	
	public Integer countMailBox(MailBoxExample example) {
		return mailBoxMapper.countByExample(example);
	}

	/**
	 * Counts by account and status through a dedicated statement and returns a Long, while
	 * countMailBox counts by an example and returns an Integer.
	 */
	public Long countMailBoxW(String account, MailBoxW.Status status) {
		return mailBoxMapper.countMailBoxW(account, status);
	}
	
	public Long maxByExample(MailBoxExample example) throws Throwable {
		return mailBoxMapper.maxByExample(example);
	}
	
	public Integer updateMailBox(MailBox mail) throws Throwable {
		// Writes all columns of mail for its primary key and returns the number of rows affected.
		return mailBoxMapper.updateByPrimaryKey(mail);
	}
	
	public Integer updateMailBoxW(MailBoxW mail) throws Throwable {
		return mailBoxMapper.updateMailBoxW(mail);
	}
	
	public Integer updateMailBoxStatus(MailBox mail, MailBoxExample example) throws Throwable {
		logger.info("newStatus:" + mail.getStatus());
		
		// Applies mail's fields to every row matching example and returns how many rows changed.
		return mailBoxMapper.updateByExampleSelective(mail, example);
	}

	public MailBox insert(MailBox mail) throws Throwable{
		
		mailBoxMapper.insert(mail);
		// The logged id is the one read back from mail after the insert, which is also the object
		// returned.
		logger.info("Mail is inserted successfully: id=" + mail.getId());
		return mail;
	}
}
