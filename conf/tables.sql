create table w_devuser_hdfs_to_db (name varchar(100), code varchar(100));
create table w_devuser_db_to_hdfs (f_char varchar(100), f_double double precision);
