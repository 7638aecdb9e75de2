{"data": {"sdk_ad_config": {"is_open": 1}}}
