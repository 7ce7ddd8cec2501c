/*
 * Groups three serializable id-and-name records for published teachers, albums and courses; the
 * outer class holds no fields of its own.
 */
package com.welrovex.jdxk.bean;

import java.io.Serializable;

public class CourseCatalog implements Serializable {

    public static class PubTeacher implements Serializable {

        public long id;
        public String name;
    }

    public static class PubAlbum implements Serializable {

        public long id;
        public String name;
    }

    public static class PubCourse implements Serializable {

        public long id;
        public String name;
    }
}
