/*
 * Reads and writes sub-task rows, mostly by delegating to the mapper. It uses SqlSession directly
 * for two statements addressed by their full names: a bulk insert and a totals query over a list
 * of task ids. Methods that return SubTaskWithBLOBs load the large columns, while
 * getSubTasksByExample returns plain SubTask objects. Under the class-level @Transactional, each
 * public call through the Spring proxy, including a whole batchInsert loop, runs inside one
 * transaction.
 */
package com.calnetor.paas.message.model.dao;

import com.calnetor.paas.message.model.entity.SubTask;
import com.calnetor.paas.message.model.entity.SubTaskExample;
import com.calnetor.paas.message.model.entity.SubTaskTotal;
import com.calnetor.paas.message.model.entity.SubTaskWithBLOBs;
import com.calnetor.paas.message.model.mapper.SubTaskMapper;
import com.calnetor.paas.message.model.util.ArrayUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.ibatis.session.SqlSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional
public class SubTaskDao {

	@Autowired
	SubTaskMapper subTaskMapper;
	@Autowired
	SqlSession sqlSession;

	private static final Logger logger = LoggerFactory.getLogger(SubTaskDao.class);
	
	/**
	 * Returns the id read back from subTask after the insert, so it is only non-null if the mapper
	 * writes the generated key into the object.
	 */
	public Long insertSubTask(SubTaskWithBLOBs subTask) throws Throwable {
		subTaskMapper.insert(subTask);
		return subTask.getId();
	}

	public SubTaskWithBLOBs getSubTaskById(Long id) {
		logger.info("subTaskMapper::"+subTaskMapper);
		SubTaskWithBLOBs subTask = subTaskMapper.selectByPrimaryKey(id);
		logger.info("subTaskId**"+id);
		logger.info("subTask return"+subTask);
		return subTask;
	}

	/**
	 * Writes every column, BLOBs included, for the row with subTask's primary key. It then returns
	 * the same object rather than a fresh read, and the affected-row count is discarded.
	 */
	public SubTaskWithBLOBs updateSubTask(SubTaskWithBLOBs subTask) {
		subTaskMapper.updateByPrimaryKeyWithBLOBs(subTask);
		return subTask;
	}
	
	public int countSubTaskByExample(SubTaskExample subTaskExample) {
		return subTaskMapper.countByExample(subTaskExample);
	}
	
	public List<SubTask> getSubTasksByExample(SubTaskExample example) {
		return subTaskMapper.selectByExample(example);
	}
	
	public List<SubTaskWithBLOBs> getSubTasksByTaskId(Long taskId) {
		SubTaskExample example = new SubTaskExample();
		example.createCriteria().andTaskIdEqualTo(taskId);
		return subTaskMapper.selectByExampleWithBLOBs(example);
	}
	
	/**
	 * ids is a comma-separated string, for example "3,7,12", which becomes [3, 7, 12]. That list
	 * is the parameter for selectByTaskIds. Parts are not trimmed, so "3, 7" or an empty part
	 * makes Long.parseLong throw NumberFormatException.
	 */
	public List<SubTaskTotal> getSubTaskTotalByIds(String ids) {
		List<SubTaskTotal> subTaskTotals = null;
		ArrayList<Long> idList = new ArrayList<Long>();
		String[] idsArr = ids.split(",");
		for(String e:idsArr) {
			idList.add(Long.parseLong(e));
		}
		subTaskTotals = sqlSession.selectList("com.calnetor.paas.message.model.mapper.SubTaskMapper.selectByTaskIds", idList);
		
		logger.debug("subtask:"+subTaskTotals.size());
	    return subTaskTotals;
	}
	
	
	public void batchInsert(List<SubTask> subtaskList) throws Exception {
		try {
			// insert in chunks of 5000 rows
			List<ArrayList<SubTask>> subTasks = ArrayUtil.getSubTaskListFromList(subtaskList, 5000);
			// Each list from ArrayUtil goes out as one batchInsert statement. The first failing
			// chunk stops the loop and its exception is rethrown, so later chunks are never sent.
			for(ArrayList<SubTask> subTaskArr: subTasks) {
				sqlSession.insert("com.calnetor.paas.message.model.mapper.SubTaskMapper.batchInsert", subTaskArr);
			}
		}catch(Throwable e) {
			throw e;
		}
	}
}
