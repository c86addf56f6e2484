CREATE TABLE IF NOT EXISTS meta_info (
    meta_info_id BIGINT AUTO_INCREMENT PRIMARY KEY,
    tenant_id BIGINT,
    "GROUPS" VARCHAR(255),
    id VARCHAR(255),
    date_create BIGINT,
    date_updated BIGINT,
    metadata VARCHAR
);
