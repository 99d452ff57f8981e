/*
 * MyBatis mapper for sub-task records keyed by a Long subTaskId. Inserts, WithBLOBs selects,
 * primary-key select and selective or WithBLOBs updates use SubTaskWithBLOBs, while the plain
 * selects and plain updates use SubTask. A caller that needs the fields only SubTaskWithBLOBs
 * carries must pick the WithBLOBs variants.
 */
package com.calnetor.paas.message.model.mapper;

import com.calnetor.paas.message.model.entity.SubTask;
import com.calnetor.paas.message.model.entity.SubTaskExample;
import com.calnetor.paas.message.model.entity.SubTaskWithBLOBs;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.session.RowBounds;

public interface SubTaskMapper {
    int countByExample(SubTaskExample example);

    int deleteByExample(SubTaskExample example);

    int deleteByPrimaryKey(Long subTaskId);

    int insert(SubTaskWithBLOBs record);

    int insertSelective(SubTaskWithBLOBs record);

    List<SubTaskWithBLOBs> selectByExampleWithBLOBsWithRowbounds(SubTaskExample example, RowBounds rowBounds);

    List<SubTaskWithBLOBs> selectByExampleWithBLOBs(SubTaskExample example);

    /**
     * Returns SubTask, not SubTaskWithBLOBs, even though selectByPrimaryKey returns the wider
     * type.
     */
    List<SubTask> selectByExampleWithRowbounds(SubTaskExample example, RowBounds rowBounds);

    List<SubTask> selectByExample(SubTaskExample example);

    SubTaskWithBLOBs selectByPrimaryKey(Long subTaskId);

    int updateByExampleSelective(@Param("record") SubTaskWithBLOBs record, @Param("example") SubTaskExample example);

    int updateByExampleWithBLOBs(@Param("record") SubTaskWithBLOBs record, @Param("example") SubTaskExample example);

    /**
     * Takes a SubTask, while the selective and WithBLOBs update variants take SubTaskWithBLOBs.
     */
    int updateByExample(@Param("record") SubTask record, @Param("example") SubTaskExample example);

    int updateByPrimaryKeySelective(SubTaskWithBLOBs record);

    int updateByPrimaryKeyWithBLOBs(SubTaskWithBLOBs record);

    int updateByPrimaryKey(SubTask record);
}
