/*
 * Reads, inserts and updates task rows, and fetches tasks and their sub-tasks for a
 * comma-separated list of task ids. LongUtil turns that string into a list of Longs. Single and
 * multi-task reads return the WithBLOBs form, while updateTask takes a plain Task.
 */
package com.calnetor.paas.message.model.dao;

import com.calnetor.paas.message.model.entity.SubTask;
import com.calnetor.paas.message.model.entity.SubTaskExample;
import com.calnetor.paas.message.model.entity.Task;
import com.calnetor.paas.message.model.entity.TaskExample;
import com.calnetor.paas.message.model.entity.TaskWithBLOBs;
import com.calnetor.paas.message.model.mapper.SubTaskMapper;
import com.calnetor.paas.message.model.mapper.TaskMapper;
import com.calnetor.paas.message.model.util.LongUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional
public class TaskDao {

	@Autowired
	TaskMapper taskMapper;
	@Autowired
	SubTaskMapper subTaskMapper;

	private static final Logger logger = LoggerFactory.getLogger(TaskDao.class);
	
	public Long insertTask(TaskWithBLOBs task) throws Throwable{
		taskMapper.insert(task);
		// Returns the id read back from task after the insert, so it is set only if the mapper
		// writes the generated key into the object.
		return task.getId();
	}

	public TaskWithBLOBs getTaskById(Long id) {
		TaskWithBLOBs task = taskMapper.selectByPrimaryKey(id);
		return task;
	}
	
	public List<TaskWithBLOBs> getTasksByIds(String ids) {
		TaskExample example = new TaskExample();
		List<Long> idLongList = LongUtil.getLongList(ids);
		// The parsed ids become an IN filter on the task id. The rows come back in the database's
		// order, not in the order of ids.
		example.createCriteria().andIdIn(idLongList);
		List<TaskWithBLOBs> tasks = taskMapper.selectByExampleWithBLOBs(example);
		return tasks;
	}


	public List<SubTask> getSubTasksByIds(String ids) {
		SubTaskExample example = new SubTaskExample();
		List<Long> idLongList = LongUtil.getLongList(ids);
		// The ids are matched against each sub-task's taskId, so they are task ids here and every
		// sub-task of those tasks is returned.
		example.createCriteria().andTaskIdIn(idLongList);
		List<SubTask> subTasks = subTaskMapper.selectByExample(example);
		return subTasks;
	}
	
	public Task updateTask(Task task) {
		// Returns the object that was passed in, not a re-read row. The affected-row count is
		// dropped, so an unknown id goes unnoticed.
		taskMapper.updateByPrimaryKey(task);
		return task;
	}
}
