{"data": {"DIYBOX_INFO": {"chTitle": "推荐应用", "enTitle": "Apps", "subChTitle": "装机必备", "subEnTitle": "Essentials", "icon": ""}}}
