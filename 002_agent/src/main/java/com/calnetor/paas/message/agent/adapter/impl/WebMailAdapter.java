package com.calnetor.paas.message.agent.adapter.impl;

import com.calnetor.paas.message.agent.adapter.Adapter;
import com.calnetor.paas.message.agent.exception.MessageException;
import com.calnetor.paas.message.model.dao.ContentDao;
import com.calnetor.paas.message.model.dao.WebDao;
import com.calnetor.paas.message.model.entity.Content;
import com.calnetor.paas.message.model.entity.MailBox;
import com.calnetor.paas.message.model.entity.MailBoxW;
import com.calnetor.paas.utility.JsonUtil;
import com.calnetor.paas.utility.MD5;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Puts one unread letter per receiver account into the web mailbox. The letter refers to its
 * subject and body by content id; templates rendered with the task's args are stored as content of
 * their own first.
 */
public class WebMailAdapter implements Adapter {

    private static final Logger logger = LoggerFactory.getLogger(WebMailAdapter.class);

    @Autowired
    private WebDao webDao;
    @Autowired
    private ContentDao contentDao;

    /**
     * Web mail is sent by content ids with the five-argument send; a rendered text has no letter.
     */
    @Override
    public void send(String to, String title, String content, int contentType) throws MessageException {
        throw new MessageException("Web mail is sent by subject and content ids.");
    }

    /**
     * receivers is a comma-separated list of accounts, for example "alice,bob" gives two letters.
     */
    public void send(String receivers, Long subjectId, Long contentId, String args, Long appId) throws MessageException {
        Map<String, Object> argMap = null;
        try {
            if (args != null && !args.trim().isEmpty()) {
                argMap = (Map<String, Object>) JsonUtil.toObject(args, Map.class);
            }
        } catch (IOException e) {
            logger.error("Args \"{}\" is not a valid json", args);
        }
        Long renderedSubjectId = render(subjectId, argMap);
        Long renderedContentId = render(contentId, argMap);
        for (String account : receivers.split(",")) {
            if (account.trim().isEmpty()) {
                continue;
            }
            MailBox mail = new MailBox();
            mail.setAccount(account.trim());
            mail.setAppId(appId);
            mail.setSubjectId(renderedSubjectId);
            mail.setContentId(renderedContentId);
            mail.setStatus(MailBoxW.Status.UNREAD);
            mail.setCreateTime(new Date());
            try {
                webDao.insert(mail);
            } catch (Throwable e) {
                logger.error("Failed to store a letter for {}", account, e);
                throw new MessageException("System error.");
            }
        }
    }

    /**
     * Returns the id of the template rendered with args: the template's own id when nothing
     * changes, else the id of the same text already stored, else of a newly stored content.
     */
    private Long render(Long templateId, Map<String, Object> args) throws MessageException {
        Content template = contentDao.getContentById(templateId);
        if (template == null) {
            throw new MessageException(String.format("Content %s does not exist.", templateId));
        }
        String text = template.getContent();
        if (args != null) {
            for (Map.Entry<String, Object> entry : args.entrySet()) {
                text = text.replace(String.format("${%s}", entry.getKey()), String.valueOf(entry.getValue()));
            }
        }
        if (text.equals(template.getContent())) {
            return templateId;
        }
        String md5 = MD5.md5(text);
        Content rendered = contentDao.getContentByMd5AndContentType(md5, template.getContentType());
        if (rendered == null) {
            rendered = new Content();
            rendered.setMd5(md5);
            rendered.setContentType(template.getContentType());
            rendered.setContent(text);
            webDao.insertSubject(rendered);
        }
        return rendered.getId();
    }
}
