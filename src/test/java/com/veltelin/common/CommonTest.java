/*
 * Unit tests without a Spring context. job builds Job objects from JSON with a bare
 * MappingMongoConverter, and the tests check operator lookup in OrclWhereToMongoOperator and the
 * file paths MySqlUtil.createConfig derives.
 */
package com.veltelin.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.veltelin.entity.Job;

import io.debezium.config.Configuration;
import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.springframework.data.mongodb.core.convert.MappingMongoConverter;
import org.springframework.data.mongodb.core.convert.NoOpDbRefResolver;
import org.springframework.data.mongodb.core.mapping.MongoMappingContext;

class CommonTest {

    static Job job(String json) {
        return new MappingMongoConverter(NoOpDbRefResolver.INSTANCE, new MongoMappingContext()).read(Job.class, Document.parse(json));
    }

    @Test
    void whereExpressionGivesItsOperatorOrNull() {
        // Both the full jsqlparser class name and the bare name OrExpression resolve, while a
        // blank string and a.LikeExpression give null.
        OrclWhereToMongoOperator full = OrclWhereToMongoOperator.getFromOrclWhereString("net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals");
        assertEquals("$gte", full.getMongoOperator());
        assertEquals("Comparison", full.getOperatorType());
        assertEquals("$or", OrclWhereToMongoOperator.getFromOrclWhereString("OrExpression").getMongoOperator());
        assertEquals("Logical", OrclWhereToMongoOperator.getFromOrclWhereString("OrExpression").getOperatorType());
        assertNull(OrclWhereToMongoOperator.getFromOrclWhereString(" "));
        assertNull(OrclWhereToMongoOperator.getFromOrclWhereString("a.LikeExpression"));
    }

    @Test
    void mySqlConfigKeepsOffsetsAndHistoryUnderStorePath() {
        // Worked example: storePath /data/, job id j1, a backslash, then mysql_, host h, _3306 and
        // the suffix give /data/j1\mysql_h_3306_offset.dat. The job id also becomes
        // database.server.name, and no database_name is needed.
        Configuration config = MySqlUtil.createConfig(job("{_id: 'j1', config: {database_type: 'mysql', database_host: 'h', database_port: 3306, database_username: 'u', database_password: 'p'}}"), "/data/");
        assertEquals("/data/j1\\mysql_h_3306_offset.dat", config.getString("offset.storage.file.filename"));
        assertEquals("/data/j1\\mysql_h_3306_dbhistory.dat", config.getString("database.history.file.filename"));
        assertEquals("j1", config.getString("database.server.name"));
    }
}
