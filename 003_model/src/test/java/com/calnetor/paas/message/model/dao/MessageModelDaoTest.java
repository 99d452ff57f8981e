/*
 * Checks each DAO of the model context against a database that is dropped and then recreated by
 * the context. All tests share one context and database and may run in any order, so each asserts
 * only on rows it made itself: tasks by their returned ids, letters by account name, the
 * application by its token. Rows that no DAO inserts, template and application_info, go in through
 * a JdbcTemplate on the context's own DataSource. close shuts the context after the last test.
 */
package com.calnetor.paas.message.model.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.calnetor.paas.message.model.entity.Content;
import com.calnetor.paas.message.model.entity.MailBox;
import com.calnetor.paas.message.model.entity.MailBoxExample;
import com.calnetor.paas.message.model.entity.MailBoxW;
import com.calnetor.paas.message.model.entity.SubTask;
import com.calnetor.paas.message.model.entity.SubTaskExample;
import com.calnetor.paas.message.model.entity.SubTaskTotal;
import com.calnetor.paas.message.model.entity.SubTaskWithBLOBs;
import com.calnetor.paas.message.model.entity.TaskWithBLOBs;
import com.calnetor.paas.message.model.entity.Template;
import com.calnetor.paas.utility.model.Page;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Runs the DAOs of message-model-beans.xml on the database named in message-model.properties,
 * dropped first so that the context creates it again from the shipped schema.
 */
public class MessageModelDaoTest {

    private static ClassPathXmlApplicationContext context;
    private static JdbcTemplate jdbc;

    @BeforeClass
    public static void createDatabase() throws Exception {
        Properties settings = new Properties();
        try (InputStream in = MessageModelDaoTest.class.getResourceAsStream("/message-model.properties")) {
            settings.load(in);
        }
        try (Connection connection = DriverManager.getConnection(settings.getProperty("jdbc.url"),
                settings.getProperty("jdbc.username"), settings.getProperty("jdbc.password"));
                Statement statement = connection.createStatement()) {
            // Drops the catalog that jdbc.url connects to; the context started next creates it
            // again.
            statement.execute("drop database `" + connection.getCatalog() + "`");
        }
        context = new ClassPathXmlApplicationContext("message-model-beans.xml");
        // Uses the context's DataSource, so plain SQL reaches the same database as the DAOs.
        jdbc = new JdbcTemplate(context.getBean(DataSource.class));
    }

    @AfterClass
    public static void close() {
        context.close();
    }

    /**
     * Fills in type 3 and returns the same object, so a caller can pass a SubTask or a
     * SubTaskWithBLOBs and keep its own type.
     */
    private static SubTask subTask(SubTask subTask, Long taskId, int status, String receiver) {
        subTask.setTaskId(taskId);
        subTask.setType((short) 3);
        subTask.setStatus(status);
        subTask.setReceiver(receiver);
        return subTask;
    }

    @Test
    public void tasksAndSubTasks() throws Throwable {
        TaskDao taskDao = context.getBean(TaskDao.class);
        SubTaskDao subTaskDao = context.getBean(SubTaskDao.class);
        TaskWithBLOBs task = new TaskWithBLOBs();
        task.setAppId(7L);
        task.setSubjectId(11L);
        task.setContentId(12L);
        task.setStatus(1);
        task.setArgs("{\"name\":\"Ann\"}");
        task.setCustomParams("{\"toAppId\":\"7\"}");
        Long first = taskDao.insertTask(task);
        // A task with every field null is accepted, and its id gathers the bulk subtasks below.
        Long second = taskDao.insertTask(new TaskWithBLOBs());
        assertNotNull(first);

        // The cast holds because the helper returns the SubTaskWithBLOBs it was given;
        // insertSubTask returns the new id.
        Long subTaskId = subTaskDao.insertSubTask((SubTaskWithBLOBs) subTask(new SubTaskWithBLOBs(), first, 0, "ann"));
        // More rows than one chunk of 5000, half of them done.
        List<SubTask> many = new ArrayList<>();
        for (int i = 0; i < 5003; i++) {
            // Even i stays at status 0 and odd i is done (2); for i = 0 to 5002 that is 2502
            // pending and 2501 done.
            many.add(subTask(new SubTask(), second, i % 2 == 0 ? 0 : 2, "r" + i));
        }
        subTaskDao.batchInsert(many);

        TaskWithBLOBs stored = taskDao.getTaskById(first);
        assertEquals("{\"name\":\"Ann\"}", stored.getArgs());
        assertEquals("{\"toAppId\":\"7\"}", stored.getCustomParams());
        assertEquals(Long.valueOf(12), stored.getContentId());
        // Ids are passed as one comma-separated string.
        assertEquals(2, taskDao.getTasksByIds(first + "," + second).size());
        // 1 subtask of the first task plus 5003 of the second gives 5004.
        assertEquals(5004, taskDao.getSubTasksByIds(first + "," + second).size());
        assertEquals("ann", taskDao.getSubTasksByIds(first.toString()).get(0).getReceiver());
        assertEquals(Short.valueOf((short) 3), subTaskDao.getSubTasksByTaskId(first).get(0).getType());

        Map<String, Long> totals = new HashMap<>();
        // Keyed "taskId/status", so each task and status pair reads its count directly.
        for (SubTaskTotal total : subTaskDao.getSubTaskTotalByIds(first + "," + second)) {
            totals.put(total.getTaskId() + "/" + total.getStatus(), total.getTotal());
        }
        assertEquals(Long.valueOf(1), totals.get(first + "/0"));
        assertEquals(Long.valueOf(2502), totals.get(second + "/0"));
        assertEquals(Long.valueOf(2501), totals.get(second + "/2"));

        SubTaskExample pending = new SubTaskExample();
        // Statuses 0 and 1 match; only the 2502 subtasks at 0 are counted.
        pending.createCriteria().andTaskIdEqualTo(second).andStatusLessThanOrEqualTo(1);
        assertEquals(2502, subTaskDao.countSubTaskByExample(pending));
        SubTaskExample done = new SubTaskExample();
        // All 2501 matches belong to the second task, because the first task's only subtask is
        // still at 0 at this point.
        done.createCriteria().andTaskIdIn(Arrays.asList(first, second)).andStatusEqualTo(2);
        assertEquals(2501, subTaskDao.getSubTasksByExample(done).size());

        SubTaskWithBLOBs subTask = subTaskDao.getSubTaskById(subTaskId);
        subTask.setStatus(3);
        subTask.setErrorMsg("no receiver");
        subTask.setUpdateTime(new Date());
        subTaskDao.updateSubTask(subTask);
        // getSubTasksByTaskId returns the large column too, so the error text can be checked here.
        SubTaskWithBLOBs updated = subTaskDao.getSubTasksByTaskId(first).get(0);
        assertEquals(Integer.valueOf(3), updated.getStatus());
        assertEquals("no receiver", updated.getErrorMsg());
        assertNotNull(updated.getUpdateTime());

        // updateTask writes the plain columns only; the large ones stay.
        stored.setStatus(4);
        // If updateTask wrote args, this null would blank the stored JSON.
        stored.setArgs(null);
        taskDao.updateTask(stored);
        assertEquals(Integer.valueOf(4), taskDao.getTaskById(first).getStatus());
        assertEquals("{\"name\":\"Ann\"}", taskDao.getTaskById(first).getArgs());
    }

    @Test
    public void contentAndTemplates() throws Throwable {
        ContentDao contentDao = context.getBean(ContentDao.class);
        Content content = new Content();
        content.setMd5("0123456789abcdef0123456789abcdef");
        content.setContentType(1);
        content.setContent("<p>Hi ${name}</p>");
        contentDao.insertContent(content);
        assertNotNull(content.getId());
        // The lookup needs both md5 and type: the same md5 with type 0 finds nothing.
        assertEquals(content.getId(), contentDao.getContentByMd5AndContentType(content.getMd5(), 1).getId());
        assertNull(contentDao.getContentByMd5AndContentType(content.getMd5(), 0));
        assertEquals("<p>Hi ${name}</p>", contentDao.getContentById(content.getId()).getContent());
        // An id with no row gives null rather than an exception.
        assertNull(contentDao.getContentById(-1L));

        jdbc.update("insert into template (name, content) values (?, ?)", "welcome", "Welcome ${name}");
        // max(id) is the row just inserted, since no other test writes templates.
        Long templateId = jdbc.queryForObject("select max(id) from template", Long.class);
        Template template = context.getBean(TemplateDao.class).getContentById(templateId);
        assertEquals("welcome", template.getName());
        assertEquals("Welcome ${name}", template.getContent());
    }

    @Test
    public void applicationByToken() {
        jdbc.update("insert into application_info (name, token) values (?, ?)", "crm", "token-crm");
        ApplicationInfoDao dao = context.getBean(ApplicationInfoDao.class);
        // The name is looked up by token; an unknown token gives null.
        assertEquals("crm", dao.getAPPNameByToken("token-crm"));
        assertNull(dao.getAPPNameByToken("token-none"));
    }

    /**
     * Uses the same content id for subject and body; time is in seconds and returns the inserted
     * letter with its id set.
     */
    private static MailBox mail(WebDao webDao, String account, Long subjectId, long time) throws Throwable {
        MailBox mail = new MailBox();
        mail.setAccount(account);
        mail.setAppId(7L);
        mail.setSubjectId(subjectId);
        mail.setContentId(subjectId);
        mail.setStatus(MailBoxW.Status.UNREAD);
        // Seconds to milliseconds in long arithmetic, so 3000 becomes 3,000,000 ms.
        mail.setCreateTime(new Date(time * 1000));
        return webDao.insert(mail);
    }

    @Test
    public void webMailbox() throws Throwable {
        WebDao webDao = context.getBean(WebDao.class);
        Content subject = new Content();
        subject.setContentType(0);
        subject.setContent("Your code");
        // insertSubject returns the content with its new id set.
        assertNotNull(webDao.insertSubject(subject).getId());
        // Created in the order 3, 1, 2 of their times.
        Long late = mail(webDao, "ann", subject.getId(), 3000).getId();
        Long early = mail(webDao, "ann", subject.getId(), 1000).getId();
        Long middle = mail(webDao, "ann", subject.getId(), 2000).getId();
        Long bobs = mail(webDao, "bob", subject.getId(), 1500).getId();

        // Sorted ascending by createTime, ann's letters run early (1000), middle (2000), late
        // (3000); page 2 of size 2 holds only late, and bob's letter is not counted, so the total
        // is 3.
        Page<MailBoxW> page = webDao.searchLetterPage("ann", MailBoxW.Status.UNREAD, "createTime", true, 2, 2);
        assertEquals(3, page.getTotalcount());
        assertEquals(2, page.getPageIndex());
        assertEquals(2, page.getPageSize());
        assertEquals(1, page.getData().size());
        assertEquals(late, page.getData().get(0).getId());
        assertEquals("Your code", page.getData().get(0).getSubject());
        // false sorts descending, so page 1 holds late (3000) and then middle (2000).
        page = webDao.searchLetterPage("ann", null, "createTime", false, 1, 2);
        assertEquals(Arrays.asList(late, middle), Arrays.asList(page.getData().get(0).getId(), page.getData().get(1).getId()));
        // An unknown sort column falls back to id (ids: late, early, middle), it is not pasted into the SQL.
        page = webDao.searchLetterPage("ann", null, "id; drop table mail_box", false, 2, 2);
        // Descending by id gives middle, early on page 1 and late alone on page 2.
        assertEquals(late, page.getData().get(0).getId());
        // A null status and null sort are allowed; an account with no letters gives total 0 and an
        // empty page.
        page = webDao.searchLetterPage("nobody", null, null, null, 1, 10);
        assertEquals(0, page.getTotalcount());
        assertEquals(0, page.getData().size());

        // The letter comes back with its body text joined from content.
        assertEquals("Your code", webDao.selectMailBoxById("ann", early).getContent());
        // bob's letter is not found under ann, so the account is part of the lookup.
        assertNull(webDao.selectMailBoxById("ann", bobs));

        MailBoxW filter = new MailBoxW();
        filter.setAccount("ann");
        filter.setStatus(MailBoxW.Status.UNREAD);
        // Of ann's unread letters only middle (2000) and late (3000) are after 1500 s; with
        // early's id also given, middle comes first.
        List<MailBoxW> list = webDao.selectMailBox(filter, new Date(1500 * 1000), early, "id", true);
        assertEquals(Arrays.asList(middle), Arrays.asList(list.get(0).getId()));
        // Without the id argument both letters after 1500 s are returned.
        assertEquals(2, webDao.selectMailBox(filter, new Date(1500 * 1000), null, "createTime", true).size());

        MailBoxExample unread = new MailBoxExample();
        unread.createCriteria().andAccountEqualTo("ann").andStatusEqualTo(MailBoxW.Status.UNREAD);
        assertEquals(Integer.valueOf(3), webDao.countMailBox(unread));
        assertEquals(Long.valueOf(3), webDao.countMailBoxW("ann", MailBoxW.Status.UNREAD));
        MailBoxExample anns = new MailBoxExample();
        anns.createCriteria().andAccountEqualTo("ann");
        // middle was inserted last for ann, so it has her largest id; an account with no rows
        // gives null, as the next check shows.
        assertEquals(middle, webDao.maxByExample(anns));
        MailBoxExample nobodys = new MailBoxExample();
        nobodys.createCriteria().andAccountEqualTo("nobody");
        assertNull(webDao.maxByExample(nobodys));

        MailBox read = webDao.selectMailBoxById("ann", late);
        read.setStatus(MailBoxW.Status.READ);
        // Returns the number of rows changed, here 1.
        assertEquals(Integer.valueOf(1), webDao.updateMailBox(read));
        assertEquals(Long.valueOf(1), webDao.countMailBoxW("ann", MailBoxW.Status.READ));

        MailBoxW deleted = webDao.selectMailBoxById("bob", bobs);
        deleted.setAccount("ann");
        deleted.setStatus(MailBoxW.Status.DELETED);
        // With the account changed to ann, bob's letter matches no row, so 0 rows change.
        assertEquals(Integer.valueOf(0), webDao.updateMailBoxW(deleted));
        deleted.setAccount("bob");
        assertEquals(Integer.valueOf(1), webDao.updateMailBoxW(deleted));
        assertEquals(Long.valueOf(1), webDao.countMailBoxW("bob", MailBoxW.Status.DELETED));

        MailBox status = new MailBox();
        // Only the status is set, so the bulk update below writes that column.
        status.setStatus(MailBoxW.Status.READ);
        MailBoxExample some = new MailBoxExample();
        some.createCriteria().andAccountEqualTo("ann").andIdIn(Arrays.asList(early, middle, bobs));
        // bob's id is in the list, but the account condition keeps only early and middle, so 2
        // rows change.
        assertEquals(Integer.valueOf(2), webDao.updateMailBoxStatus(status, some));
        MailBoxExample one = new MailBoxExample();
        one.createCriteria().andIdEqualTo(early);
        assertEquals(MailBoxW.Status.READ, webDao.selectMailBoxById("ann", early).getStatus());
        // An id condition alone matches exactly one letter.
        assertEquals(Integer.valueOf(1), webDao.countMailBox(one));
    }
}
