/*
 * Extends the MySQL InnoDB Hibernate dialect so queries can call regexp(a, b), which is rendered
 * as SQL "a REGEXP b" with an integer result.
 */
package org.cyberix.softwlc.bob.bean;

import org.hibernate.dialect.MySQL5InnoDBDialect;
import org.hibernate.dialect.function.SQLFunctionTemplate;
import org.hibernate.type.IntegerType;

public class CustomMysql5InnoDBDialect extends MySQL5InnoDBDialect {

    public CustomMysql5InnoDBDialect() {
        registerFunction("regexp", new SQLFunctionTemplate(new IntegerType(), "?1 REGEXP ?2"));
    }
}
