/*
 * MyBatis mapper for content records keyed by a Long contentId, with count, delete, insert, select
 * and update by primary key or by ContentExample criteria. Selects and updates come in plain and
 * WithBLOBs pairs that share the Content type, so the method called, not the type, decides which
 * mapped statement runs.
 */
package com.calnetor.paas.message.model.mapper;

import com.calnetor.paas.message.model.entity.Content;
import com.calnetor.paas.message.model.entity.ContentExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.session.RowBounds;

public interface ContentMapper {
    int countByExample(ContentExample example);

    int deleteByExample(ContentExample example);

    int deleteByPrimaryKey(Long contentId);

    int insert(Content record);

    int insertSelective(Content record);

    /**
     * Combines the WithBLOBs select with MyBatis RowBounds paging, which skips offset rows and
     * caps the result at limit rows.
     */
    List<Content> selectByExampleWithBLOBsWithRowbounds(ContentExample example, RowBounds rowBounds);

    List<Content> selectByExampleWithBLOBs(ContentExample example);

    List<Content> selectByExampleWithRowbounds(ContentExample example, RowBounds rowBounds);

    List<Content> selectByExample(ContentExample example);

    Content selectByPrimaryKey(Long contentId);

    int updateByExampleSelective(@Param("record") Content record, @Param("example") ContentExample example);

    int updateByExampleWithBLOBs(@Param("record") Content record, @Param("example") ContentExample example);

    int updateByExample(@Param("record") Content record, @Param("example") ContentExample example);

    int updateByPrimaryKeySelective(Content record);

    int updateByPrimaryKeyWithBLOBs(Content record);

    int updateByPrimaryKey(Content record);
}
