create table person (id bigint primary key, user_name varchar(64), age int default 18);
insert into person values (1, 'ann', 20), (2, 'bob', 30), (3, 'cid', 40);
