CREATE TABLE IF NOT EXISTS product (id bigserial PRIMARY KEY, description text, embedding text, generado bigint DEFAULT 0);
CREATE TABLE IF NOT EXISTS product_fybeca (id bigserial PRIMARY KEY, description text, principio_activo text, embedding text, generado bigint DEFAULT 0);
CREATE TABLE IF NOT EXISTS product_artisco (id bigserial PRIMARY KEY, description text, embedding text, generado bigint DEFAULT 0);
CREATE TABLE IF NOT EXISTS product_motorola (id bigserial PRIMARY KEY, name text, description text, pais text, embedding text, generado bigint DEFAULT 0);
CREATE TABLE IF NOT EXISTS product_vehiculos (id bigserial PRIMARY KEY, name text, description text, embedding text, generado bigint DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_conversacion (id_conversacion bigserial PRIMARY KEY, identificador text, sistema text, fecha timestamp);
CREATE TABLE IF NOT EXISTS t_conversacion_detalle (id_conversacion_detalle bigserial PRIMARY KEY, id_conversacion bigint REFERENCES t_conversacion, codigo bigint, rol text, mensaje text, prompts text, fecha timestamp);
CREATE TABLE IF NOT EXISTS pdfs (id bigserial PRIMARY KEY, filename text, text text);
