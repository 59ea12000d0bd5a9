-- Sustituto en PostgreSQL del paquete DBMS_APPLICATION_INFO de Oracle:
-- set_module(modulo, accion) marca la sesion que lo llama con el modulo
-- (application_name) y la accion (dbms_application_info.action).
create schema if not exists dbms_application_info;

create or replace function dbms_application_info.set_module(modulo text, accion text)
returns void language sql as $$
    select set_config('application_name', modulo, false);
    select set_config('dbms_application_info.action', accion, false);
$$;
