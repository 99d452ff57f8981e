/*
 * MyBatis mapper for task records keyed by a Long taskId, shaped like the sub-task mapper.
 * Inserts, WithBLOBs selects, primary-key select and selective or WithBLOBs updates use
 * TaskWithBLOBs; the plain selects and plain updates use Task, so the variant chosen decides which
 * record type crosses the call.
 */
package com.calnetor.paas.message.model.mapper;

import com.calnetor.paas.message.model.entity.Task;
import com.calnetor.paas.message.model.entity.TaskExample;
import com.calnetor.paas.message.model.entity.TaskWithBLOBs;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.session.RowBounds;

public interface TaskMapper {
    int countByExample(TaskExample example);

    int deleteByExample(TaskExample example);

    int deleteByPrimaryKey(Long taskId);

    int insert(TaskWithBLOBs record);

    int insertSelective(TaskWithBLOBs record);

    List<TaskWithBLOBs> selectByExampleWithBLOBsWithRowbounds(TaskExample example, RowBounds rowBounds);

    List<TaskWithBLOBs> selectByExampleWithBLOBs(TaskExample example);

    /**
     * RowBounds paging here returns Task items, not TaskWithBLOBs.
     */
    List<Task> selectByExampleWithRowbounds(TaskExample example, RowBounds rowBounds);

    List<Task> selectByExample(TaskExample example);

    TaskWithBLOBs selectByPrimaryKey(Long taskId);

    int updateByExampleSelective(@Param("record") TaskWithBLOBs record, @Param("example") TaskExample example);

    int updateByExampleWithBLOBs(@Param("record") TaskWithBLOBs record, @Param("example") TaskExample example);

    int updateByExample(@Param("record") Task record, @Param("example") TaskExample example);

    int updateByPrimaryKeySelective(TaskWithBLOBs record);

    int updateByPrimaryKeyWithBLOBs(TaskWithBLOBs record);

    /**
     * Accepts the narrower Task type, unlike updateByPrimaryKeySelective.
     */
    int updateByPrimaryKey(Task record);
}
