/*
 * Starts the SMS gateway and mobile-master stubs, recreates the message database and runs
 * AgentLauncher on a daemon thread, all once in startAgent. Each test then stores a task through
 * the static DAOs, publishes its subtask ids to the "subtask" queue, polls the task until its
 * status leaves 1 and compares the subtasks' status and error text. The DAOs and mqUtil are static
 * and shared by every test. Going by the expected values, a task ends in 2 when every subtask
 * succeeded, 3 when every one failed and 4 for a mix. monitorKeepsPollingAfterAFailedRound runs
 * its own SubtaskMonitor instead of the agent's.
 */
package com.calnetor.paas.message.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calnetor.paas.message.agent.monitor.SubtaskMonitor;
import com.calnetor.paas.message.model.dao.ContentDao;
import com.calnetor.paas.message.model.dao.SubTaskDao;
import com.calnetor.paas.message.model.dao.TaskDao;
import com.calnetor.paas.message.model.dao.WebDao;
import com.calnetor.paas.message.model.entity.Content;
import com.calnetor.paas.message.model.entity.MailBoxW;
import com.calnetor.paas.message.model.entity.SubTask;
import com.calnetor.paas.message.model.entity.SubTaskExample;
import com.calnetor.paas.message.model.entity.SubTaskWithBLOBs;
import com.calnetor.paas.message.model.entity.TaskWithBLOBs;
import com.calnetor.paas.utility.mq.MQUtil;
import com.github.kevinsawicki.http.HttpRequest;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import stubs.mobilemaster.MobileMasterServer;
import stubs.sms.SmsGateway;

/**
 * Runs AgentLauncher with its own context against MariaDB, RabbitMQ and the SMS and mobile-master
 * stand-ins, storing tasks through the message data layer and reading back what the agent did.
 */
public class AgentLauncherTest {

    private static TaskDao taskDao;
    private static SubTaskDao subTaskDao;
    private static ContentDao contentDao;
    private static WebDao webDao;
    private static MQUtil mqUtil;
    /**
     * Endpoint URL of the mobile-master stub; startAgent takes its port from it, and the iOS test
     * calls it directly to read the badge.
     */
    private static String mobileMaster;
    /**
     * Id of the task stored before the agent starts; waiting on it in startAgent ends the
     * monitor's first round, and one test checks its final status.
     */
    private static long storedBeforeStart;

    @BeforeClass
    public static void startAgent() throws Throwable {
        Properties ios = load("/adapter/ios.properties");
        Properties agent = load("/agent.properties");
        // A throwaway certificate where ios.properties expects the app's APNs certificate.
        File cert = new File(ios.getProperty("ios.app.1.cert.path"));
        // The keystore is made only when the file is missing, so later runs reuse the one already
        // on disk.
        if (!cert.exists()) {
            String password = ios.getProperty("ios.app.1.cert.password");
            // keytool is taken from the running JDK and writes a PKCS12 store with one RSA key
            // pair under alias apns; the same password protects both the store and the key.
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "apns", "-keyalg", "RSA", "-dname", "CN=agent test", "-storetype", "PKCS12",
                    "-keystore", cert.getPath(), "-storepass", password, "-keypass", password).inheritIO().start();
            // waitFor returns keytool's exit code, so a failed key generation stops setup before
            // the agent starts.
            assertEquals(0, keytool.waitFor());
        }
        // The port and credentials are read from agent.properties, so the agent's own SMS requests
        // reach this stub.
        new SmsGateway(new URL(agent.getProperty("sms.endpoint")).getPort(), agent.getProperty("sms.username"), agent.getProperty("sms.password"));
        mobileMaster = ios.getProperty("ios.endpoints.mobilemaster");
        new MobileMasterServer(new URL(mobileMaster).getPort());

        // A fresh database, made again from the shipped schema when the context starts.
        Properties db = load("/message-model.properties");
        // getCatalog gives the database named in jdbc.url; that name is quoted with backticks in
        // the drop below.
        try (Connection connection = DriverManager.getConnection(db.getProperty("jdbc.url"), db.getProperty("jdbc.username"), db.getProperty("jdbc.password"));
             Statement statement = connection.createStatement()) {
            statement.execute("drop database `" + connection.getCatalog() + "`");
        }
        // Only the data layer is loaded here; the test writes tasks and reads results through
        // these beans.
        ClassPathXmlApplicationContext model = new ClassPathXmlApplicationContext("message-model-beans.xml");
        taskDao = model.getBean(TaskDao.class);
        subTaskDao = model.getBean(SubTaskDao.class);
        contentDao = model.getBean(ContentDao.class);
        webDao = model.getBean(WebDao.class);
        Map<String, String> mq = new HashMap<String, String>();
        // Copies mq.host, mq.port, mq.username, mq.password and mq.vhost from agent.properties, so
        // the test publishes to the broker the agent reads from.
        for (String name : new String[] {"host", "port", "username", "password", "vhost"}) {
            mq.put(name, agent.getProperty("mq." + name));
        }
        mqUtil = new MQUtil(mq);

        // Stored and never published: only the monitor's round at start can queue it.
        storedBeforeStart = store(null, null, "1:13800000009");
        Thread launcher = new Thread(() -> AgentLauncher.main(new String[0]));
        // A daemon thread lets the JVM exit when the tests are over without stopping the agent.
        launcher.setDaemon(true);
        launcher.start();
        // Once it is sent the monitor's first round is over, so no later round queues the
        // subtasks the tests publish themselves.
        finish(storedBeforeStart);
    }

    @Test
    public void pendingSubtaskIsRepublishedByTheMonitor() throws Exception {
        // One SMS subtask delivered, so the task that was never published ends in 2.
        assertEquals(2, finish(storedBeforeStart).intValue());
    }

    @Test
    public void smsIsDeliveredOrRefusedWithTheGatewaysText() throws Throwable {
        // Type 1 is SMS; the first number is delivered and the second refused by the gateway.
        long task = publish(store(null, null, "1:13800000000", "1:12345"));
        assertEquals(4, finish(task).intValue());
        // Each entry is "status errorMsg" in subtask order: a delivery has no error text, a
        // refusal carries the gateway's.
        assertEquals("[2 null, 3 其他错误]", outcomes(task).toString());
    }

    @Test
    public void androidPushGoesThroughTheChannelClient() throws Throwable {
        // Type 5 receivers carry two values joined by "|"; the second one is expected to be
        // refused.
        long task = publish(store(null, null, "5:3721|user1", "5:0|user2"));
        assertEquals(4, finish(task).intValue());
        List<String> outcomes = outcomes(task);
        assertEquals("2 null", outcomes.get(0));
        // The refusal text holds a numeric request_id, then error_code 30602 and further text.
        assertTrue(outcomes.get(1), outcomes.get(1).matches("3 request_id: \\d+, error_code: 30602, .*"));
    }

    @Test
    public void iosPushIncreasesTheBadgeAndReachesTheApnsCall() throws Throwable {
        // A new token each run makes the stub's badge for it start from zero, which the check on 2
        // below depends on.
        String token = "a" + System.nanoTime();
        long task = publish(store(null, null, "6:" + token + "|4"));
        // Apple's servers are out of reach: the push fails with the network error of the APNs call.
        assertEquals(3, finish(task).intValue());
        String error = subTaskDao.getSubTasksByTaskId(task).get(0).getErrorMsg();
        // Accepts an exception name from either the java.net or the javax.net package.
        assertTrue(error, error.matches("javax?\\.net\\..*"));
        // The agent's call made the badge 1, so this one makes it 2.
        String badge = HttpRequest.put(String.format("%s/tokens/%s/app/1/badge_increase", mobileMaster, token)).body();
        assertTrue(badge, badge.contains("\"badge\":2"));
    }

    @Test
    public void webMailPutsOneRenderedLetterPerReceiver() throws Throwable {
        // Names made unique per run, so each account holds only the letter from this run.
        String alice = "alice" + System.nanoTime(), bob = "bob" + System.nanoTime();
        // One type 3 subtask lists both accounts; args {"name":"Ann"} turn the subject "Hello
        // ${name}" into "Hello Ann".
        long task = publish(store("{\"name\":\"Ann\"}", null, "3:" + alice + "," + bob));
        assertEquals(2, finish(task).intValue());
        for (String account : new String[] {alice, bob}) {
            MailBoxW query = new MailBoxW();
            query.setAccount(account);
            List<MailBoxW> letters = webDao.selectMailBox(query, null, null, null, null);
            assertEquals(1, letters.size());
            assertEquals("Hello Ann", letters.get(0).getSubject());
        }
    }

    @Test
    public void blankReceiverAndUnknownTypeFailWithTheirTexts() throws Throwable {
        // "1: " gives an SMS subtask with a blank receiver, and type 9 has no adapter; both fail,
        // so the task ends in 3.
        long task = publish(store(null, null, "1: ", "9:someone"));
        assertEquals(3, finish(task).intValue());
        assertEquals("[3 该用户没有此类接受端, 3 类型错误: 9 没有对应的adapter.]", outcomes(task).toString());
    }

    @Test
    public void numericArgsAndMissingPushAppIdStillFinishTheTask() throws Throwable {
        // The SMS goes out with a numeric name, while the push fails because customParams "{}" has
        // no toAppId; one success and one failure give 4.
        long task = publish(store("{\"name\":7}", "{}", "1:13800000000", "5:3721|user1"));
        assertEquals(4, finish(task).intValue());
        assertEquals("[2 null, 3 No toAppId in custom params]", outcomes(task).toString());
    }

    @Test
    public void monitorKeepsPollingAfterAFailedRound() throws Exception {
        // Counts the monitor's queries; only the first one throws.
        AtomicInteger rounds = new AtomicInteger();
        SubTaskDao failingOnce = new SubTaskDao() {
            @Override
            public List<SubTask> getSubTasksByExample(SubTaskExample example) {
                if (rounds.incrementAndGet() == 1) {
                    throw new IllegalStateException("database gone");
                }
                return new ArrayList<SubTask>();
            }
        };
        SubtaskMonitor monitor = new SubtaskMonitor();
        // Both private fields are set by reflection; a field name that SubtaskMonitor does not
        // declare makes getDeclaredField throw.
        for (String field : new String[] {"subTaskDao", "mqUtil"}) {
            Field f = SubtaskMonitor.class.getDeclaredField(field);
            f.setAccessible(true);
            f.set(monitor, field.equals("mqUtil") ? mqUtil : failingOnce);
        }
        monitor.setDaemon(true);
        monitor.start();
        // an interrupt cuts the minute's sleep short
        for (int i = 0; i < 100 && rounds.get() < 2; i++) {
            Thread.sleep(50);
            monitor.interrupt();
        }
        // A second round shows that the thread outlived the exception thrown in the first.
        assertTrue(String.valueOf(rounds.get()), rounds.get() >= 2);
    }

    /** Stores a task with a subject and a content template and one pending subtask per "type:receiver". */
    private static long store(String args, String customParams, String... subtasks) throws Throwable {
        TaskWithBLOBs task = new TaskWithBLOBs();
        task.setAppId(1L);
        // Each task inserts two fresh content rows, so subject and content ids differ between
        // tasks.
        task.setSubjectId(content("Hello ${name}"));
        task.setContentId(content("Your code is 4711, ${name}"));
        // Status 1 is the one finish waits on to change.
        task.setStatus(1);
        // Without args the name renders as Bo.
        task.setArgs(args == null ? "{\"name\":\"Bo\"}" : args);
        task.setParams("{\"page\":\"inbox\"}");
        // Default customParams carry toAppId 1, which type 5 pushes need.
        task.setCustomParams(customParams == null ? "{\"toAppId\":\"1\"}" : customParams);
        long taskId = taskDao.insertTask(task);
        for (String subtask : subtasks) {
            SubTaskWithBLOBs row = new SubTaskWithBLOBs();
            row.setTaskId(taskId);
            // Type is the text before the first colon, and the receiver is everything after it;
            // for "5:3721|user1" that is type 5 and receiver "3721|user1".
            row.setType(Short.valueOf(subtask.substring(0, subtask.indexOf(':'))));
            row.setReceiver(subtask.substring(subtask.indexOf(':') + 1));
            row.setStatus(0);
            subTaskDao.insertSubTask(row);
        }
        return taskId;
    }

    private static Long content(String text) throws Throwable {
        Content content = new Content();
        content.setContentType(0);
        content.setContent(text);
        // insertContent sets the generated id on the entity, which is read just below.
        contentDao.insertContent(content);
        return content.getId();
    }

    private static long publish(long taskId) {
        List<String> ids = new ArrayList<String>();
        for (SubTaskWithBLOBs subTask : subTaskDao.getSubTasksByTaskId(taskId)) {
            ids.add(subTask.getId().toString());
        }
        // All of the task's subtask ids go out in one publish call as strings.
        mqUtil.publishToQueue("subtask", ids.toArray(new String[0]));
        return taskId;
    }

    /** Waits for the task to leave status 1 and returns its status. */
    private static Integer finish(long taskId) throws InterruptedException {
        // Polls for at most 300 × 100 ms = 30 s; after that the status is still returned, so a
        // stuck task fails the assertion rather than hanging the run.
        for (int i = 0; i < 300 && taskDao.getTaskById(taskId).getStatus() == 1; i++) {
            Thread.sleep(100);
        }
        return taskDao.getTaskById(taskId).getStatus();
    }

    private static List<String> outcomes(long taskId) {
        List<String> outcomes = new ArrayList<String>();
        for (SubTaskWithBLOBs subTask : subTaskDao.getSubTasksByTaskId(taskId)) {
            // String concatenation gives "null" when there is no error text, for example "2 null".
            outcomes.add(subTask.getStatus() + " " + subTask.getErrorMsg());
        }
        return outcomes;
    }

    private static Properties load(String resource) throws Exception {
        Properties properties = new Properties();
        try (InputStream in = AgentLauncherTest.class.getResourceAsStream(resource)) {
            properties.load(in);
        }
        return properties;
    }
}
