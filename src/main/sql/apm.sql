-- The APM tables that SpecificationGenerator reads and updates.

create table apm_package_types (
    package_key  varchar(100) primary key,
    pretty_name  varchar(200)
);

create table apm_package_versions (
    version_id    integer primary key,
    package_key   varchar(100) references apm_package_types,
    version_name  varchar(100),
    installed_p   char(1) default 'f'
);

-- Oracle's decode, for the three-way comparison of install's SQL:
-- the third argument when the first two are equal, else the fourth.
create or replace function decode(numeric, numeric, text, text) returns text as $$
    select case when $1 = $2 then $3 else $4 end
$$ language sql;
