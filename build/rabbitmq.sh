#!/bin/bash
# Starts the local RabbitMQ broker and sets it up with the user, password and virtual host that the
# code's defaults name (RabbitMQService, RabbitMQDemoActivity); the tests reach it on 127.0.0.1.
set -e
rabbitmqctl status >/dev/null 2>&1 || service rabbitmq-server start >/dev/null
rabbitmqctl await_startup >/dev/null
rabbitmqctl add_user admin YOUR_MQ_PASSWORD >/dev/null 2>&1 || rabbitmqctl change_password admin YOUR_MQ_PASSWORD >/dev/null
rabbitmqctl add_vhost gzosce >/dev/null 2>&1 || true
rabbitmqctl set_permissions -p gzosce admin ".*" ".*" ".*" >/dev/null
